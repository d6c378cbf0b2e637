/*
 * Lays out a spinner and a message side by side in a horizontal row, padded 20 dp all round with
 * 20 dp between them. Builder collects the message and cancelability, which default to none and
 * true, and create applies them to a new dialog. Without setMessage the text view stays empty.
 */
package com.velletia.camera.component

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.wao.common.utils.ScreenUtils

/** A small dialog with a spinner and a message, made by its [Builder]. */
class ProgressDialog(context: Context, message: String?) : Dialog(context) {
    init {
        val padding = ScreenUtils.dpToPxInt(20f)
        setContentView(LinearLayout(context).apply {
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            addView(TextView(context).apply { text = message; setPadding(padding, 0, 0, 0) })
            gravity = Gravity.CENTER_VERTICAL
        })
    }

    class Builder(private val context: Context) {
        private var message: String? = null
        private var cancelable = true

        fun setMessage(message: String) = apply { this.message = message }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun create() = ProgressDialog(context, message).also { it.setCancelable(cancelable) }
    }
}
