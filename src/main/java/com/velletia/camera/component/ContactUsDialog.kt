/*
 * Shows a contact dialog at 90% of screen width whose two copy controls both put the same fixed
 * text on the clipboard and confirm with a toast; the close icon dismisses it.
 */
package com.velletia.camera.component

import android.app.ActionBar
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.wao.common.BaseActivity
import com.wao.common.utils.ScreenUtils
import com.velletia.camera.R

import configs.Constants

class ContactUsDialog(
    var fragment: Fragment,
    context: Activity
) : Dialog(context) {
    private fun initView() {
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
        val window = window
        val wl = window?.attributes
        wl?.width = (ScreenUtils.getScreenWidth() * 0.9).toInt()
        wl?.height = ActionBar.LayoutParams.WRAP_CONTENT
        wl?.gravity = Gravity.CENTER
        window?.attributes = wl

        findViewById<TextView>(R.id.copy).setOnClickListener {
            // The clipboard service comes from BaseActivity.getActivity() rather than this
            // dialog's context, while the toast uses the fragment's context via requireContext,
            // which throws if the fragment is not attached.
            val cm = BaseActivity.getActivity()?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Constants.PACKAGE_NAME serves only as the clip's label; the copied text is the
            // second argument.
            val mClipData = ClipData.newPlainText(Constants.PACKAGE_NAME, "000-00000000")
            cm.setPrimaryClip(mClipData)
            Toast.makeText(fragment.requireContext(),"复制成功",Toast.LENGTH_SHORT).show()
        }
        // Repeats the copy handler above for the second control, so the copied text must be
        // changed in both places.
        findViewById<RelativeLayout>(R.id.copy2).setOnClickListener {
            val cm = BaseActivity.getActivity()?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val mClipData = ClipData.newPlainText(Constants.PACKAGE_NAME, "000-00000000")
            cm.setPrimaryClip(mClipData)
            Toast.makeText(fragment.requireContext(),"复制成功",Toast.LENGTH_SHORT).show()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_contact)
        initView()
    }

}
