/*
 * Dismisses the given DialogView on any click, whatever view was clicked.
 */
package com.jl.module_camera.funnypic.fragment

import android.view.View
import com.velletia.camera.funnypic.widget.DialogView

class DismissClickListener(private val dialog: DialogView) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
