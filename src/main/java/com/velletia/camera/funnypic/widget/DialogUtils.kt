/*
 * Builds DialogView instances from a layout resource, optionally with a gravity, and shows or
 * dismisses them only when the current isShowing state calls for it, so repeated calls do nothing.
 */
package com.velletia.camera.funnypic.widget

import android.content.Context

object DialogUtils {
    fun createDialog(context: Context, layout: Int): DialogView {
        return DialogView(context, layout)
    }

    fun createDialogWithGravity(context: Context, layout: Int, gravity: Int): DialogView {
        return DialogView(context, layout, gravity = gravity)
    }

    fun dismissDialog(dialog: DialogView) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    fun showDialog(dialog: DialogView) {
        if (!dialog.isShowing) {
            dialog.show()
        }
    }
}
