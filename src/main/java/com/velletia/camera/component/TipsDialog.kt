/*
 * Each button stores its choice in action and dismisses the dialog. show resets action to 2 first,
 * so a dialog shown again, or cancelled without a button, reports stay instead of an earlier
 * choice.
 */
package com.velletia.camera.component

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import com.velletia.camera.R

/**
 * Asks whether to leave a page with an unsaved result. After it is dismissed, [action] tells the
 * choice: 0 leave, 1 save, 2 stay (also when it is cancelled).
 */
class TipsDialog(context: Activity) : Dialog(context) {
    var action = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tips)
        // A transparent window background leaves only the layout's own drawing visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        findViewById<View>(R.id.btn_tips_leave).setOnClickListener { action = 0; dismiss() }
        findViewById<View>(R.id.btn_tips_save).setOnClickListener { action = 1; dismiss() }
        findViewById<View>(R.id.btn_tips_stay).setOnClickListener { action = 2; dismiss() }
    }

    override fun show() {
        action = 2
        super.show()
    }
}
