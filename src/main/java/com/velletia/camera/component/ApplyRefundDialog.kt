/*
 * Shows a centered notice dialog with a transparent window background at 90% of screen width,
 * closed by its button.
 */
package com.velletia.camera.component

import android.app.ActionBar
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.wao.common.utils.ScreenUtils
import com.velletia.camera.R

class ApplyRefundDialog(
    var fragment: Fragment,
    context: Activity
) : Dialog(context) {
    private fun initView() {
        // A transparent window background lets only the layout's own background show.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        findViewById<TextView>(R.id.btn_i_know).setOnClickListener {

            dismiss()
        }
        val window = window
        val wl = window?.attributes
        // Width is 90% of the screen width, truncated: a 1080 px screen gives 972; height follows
        // the content.
        wl?.width = (ScreenUtils.getScreenWidth() * 0.9).toInt()
        wl?.height = ActionBar.LayoutParams.WRAP_CONTENT
        wl?.gravity = Gravity.CENTER
        window?.attributes = wl

        findViewById<TextView>(R.id.btn_i_know).setOnClickListener {
            dismiss()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_apply)
        // initView must follow setContentView, or its findViewById calls would find no views.
        initView()
    }

}
