/*
 * General dialog that inflates the given layout when it is constructed, blocks outside-tap
 * dismissal, and shows on a transparent window at the given gravity.
 */
package com.velletia.camera.funnypic.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity

class DialogView(context: Context, layout: Int, style: Int = android.R.style.Theme_Dialog,
                 gravity: Int = Gravity.CENTER):Dialog(context) {


    /**
     * 设置布局等..
     */
    init {
        setContentView(layout)
        setCanceledOnTouchOutside(false)//设置点击空白处dialog不消失
        window?.setBackgroundDrawableResource(com.velletia.camera.R.color.transparent)
        window?.setGravity(gravity)
    }

}
