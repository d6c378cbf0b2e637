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
        // A builder is made for each call's context, so the dialog belongs to the current screen.
        dialogBuilder = ProgressDialog.Builder(context)
        dialogBuilder?.setMessage(message)
        dialogBuilder?.setCancelable(false)
        dialog = dialogBuilder?.create()
        dialog?.show()
    }
}
