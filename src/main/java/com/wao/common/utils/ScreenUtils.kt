package com.wao.common.utils

import com.wao.common.BaseApplication

/** Screen size and dp conversion from the application's display metrics. */
object ScreenUtils {

    /**
     * Read on every access, so the values follow rotation and configuration changes.
     */
    private val metrics get() = BaseApplication.app.resources.displayMetrics

    @get:JvmName("screenWidth")
    val screenWidth: Int get() = metrics.widthPixels

    @get:JvmName("screenHeight")
    val screenHeight: Int get() = metrics.heightPixels

    fun getScreenWidth() = screenWidth

    fun getScreenHeight() = screenHeight

    /**
     * Adds 0.5 to round: 10 dp at density 2.75 gives 27.5 + 0.5, so 28.
     */
    fun dpToPxInt(dp: Float): Int = (dp * metrics.density + 0.5f).toInt()
}
