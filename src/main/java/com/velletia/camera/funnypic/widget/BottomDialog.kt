/*
 * Sets its layout, anchors the window to the bottom, and wires three rows: take and choose call
 * the listener, and cancel dismisses. The listener is held in one field, so a later setListener
 * replaces the earlier one. Until a listener is set, the take and choose rows do nothing.
 */
package com.velletia.camera.funnypic.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.velletia.camera.R

/**
 * The photo source sheet of the change-clothing screen: take a picture, choose one, or cancel. The
 * listener's choices leave closing the sheet to the caller.
 */
class BottomDialog(context: Context, val name: String) : Dialog(context) {

    private var listener: OnChooseListener? = null

    init {
        setContentView(R.layout.dialog_bottom_choose)
        // Bottom gravity with a match-parent width stretches the window along the screen's bottom
        // edge.
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<View>(R.id.tv_take_photo).setOnClickListener { listener?.onTakePic() }
        findViewById<View>(R.id.tv_choose_photo).setOnClickListener { listener?.onChoosePic() }
        findViewById<View>(R.id.tv_cancel).setOnClickListener { dismiss() }
    }

    fun setListener(listener: OnChooseListener) {
        this.listener = listener
    }

    interface OnChooseListener {
        fun onTakePic()
        fun onChoosePic()
    }
}
