package com.velletia.camera.utils

import android.content.Context
import com.velletia.camera.component.ProgressDialog

object ProgressDialogHelper {
    val instance get() = this

    private var dialog: ProgressDialog? = null

    private var dialogBuilder : ProgressDialog.Builder? = null

    fun dismissProgress() {
        dialog ?: return
        dialog?.dismiss()
    }

    fun showProgress (message: String, context: Context) {
        dismissProgress()
        // The builder from the first context is reused by every later call, so later contexts are
        // ignored.
        if (dialogBuilder == null) dialogBuilder = ProgressDialog.Builder(context)
        dialogBuilder?.setMessage(message)
        dialogBuilder?.setCancelable(false)
        dialog = dialogBuilder?.create()
        dialog?.show()
    }
}
