/*
 * Keeps one shared Toast. The first call creates it, and later calls reuse it with new text and
 * show it again.
 */
package com.velletia.camera.funnypic.widget

import android.content.Context
import android.widget.Toast

object ToastUtils2 {

    lateinit var toast: Toast

    fun showToast(context: Context, content: String) {
        // The context is used only on the first call; contexts passed later are ignored.
        if (!this@ToastUtils2::toast.isInitialized) {
            toast = Toast.makeText(context, content, Toast.LENGTH_SHORT)
        } else {
            toast.setText(content)
            toast.setDuration(Toast.LENGTH_SHORT)
        }
        toast.show()
    }

}
