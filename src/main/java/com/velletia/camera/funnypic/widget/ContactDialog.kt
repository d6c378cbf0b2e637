/*
 * Sizes its transparent window to 90% of the screen width, for example 972 px on a 1080 px screen.
 * The close button dismisses it. Both copy buttons share one listener that puts the fixed number
 * on the primary clipboard, labelled with Constants.PACKAGE_NAME, and shows a short toast, leaving
 * the dialog open.
 */
package com.velletia.camera.funnypic.widget

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.velletia.camera.R
import com.wao.common.utils.ScreenUtils
import configs.Constants

/** The contact dialog of the main screen's contact button: shows the service number and copies it. */
class ContactDialog(context: Context) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_contact)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout((ScreenUtils.getScreenWidth() * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<View>(R.id.close).setOnClickListener { dismiss() }
        // Built once and set on both copy buttons, so they always copy the same text.
        val copy = View.OnClickListener {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(Constants.PACKAGE_NAME, "000-00000000"))
            Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.copy).setOnClickListener(copy)
        findViewById<View>(R.id.copy2).setOnClickListener(copy)
    }
}
