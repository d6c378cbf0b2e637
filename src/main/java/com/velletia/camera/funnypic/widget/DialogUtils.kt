package com.velletia.camera.funnypic.widget

import android.content.Context

object DialogUtils {
    fun createDialog(context: Context, layout: Int): DialogView {
        val dialog = DialogView(context, layout)
        return dialog
    }

    fun createDialogWithGravity(context: Context, layout: Int, gravity: Int): DialogView {
        val dialog = DialogView(context, layout, gravity = gravity)
        return dialog
    }

    fun dismissDialog(view: DialogView) {
        // Dismissing a dialog that is not showing does nothing.
        if (view.isShowing) {
            view.dismiss()
        }
    }

    fun showDialog(view: DialogView) {
        // A dialog already on screen is not shown a second time.
        if (!view.isShowing) {
            view.show()
        }
    }
}
