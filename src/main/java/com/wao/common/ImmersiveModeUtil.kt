/*
 * Each function changes the activity's window in place, adding system UI flags with or and
 * clearing them with and inv(), so flags set elsewhere are kept.
 */
package com.wao.common

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/** Status bar and full-screen settings of an activity's window. */
object ImmersiveModeUtil {

    fun quitFullScreen(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /** Content drawn under a transparent status bar. */
    fun setStatusBarTransparent(activity: Activity) {
        val window = activity.window
        // statusBarColor only takes effect when this flag is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // LAYOUT_FULLSCREEN lays the content under the status bar; LAYOUT_STABLE keeps the insets
        // the same when the bars show or hide.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /** Dark status bar icons when [dark], light ones otherwise. */
    fun setStatusBarDarkMode(activity: Activity, dark: Boolean) {
        val decor = activity.window.decorView
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR asks for dark icons, which suit a light background.
        decor.systemUiVisibility = if (dark) decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    fun setDefaultImmersiveMode(activity: Activity) {
        setStatusBarTransparent(activity)
        setStatusBarDarkMode(activity, true)
    }
}
