// Stand-in for the "ent" SDK's privacy-agreement dialog (com.android.sdk.ent): shows the app's core layout with two link
// buttons (user agreement, privacy policy) and the buttons "同意"/"不同意".
package com.android.sdk.ent

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.android.sdk.ent.impl.AgreementListener

object AgreementDialog {
    private var listener: AgreementListener? = null
    internal var enabled = false
    private var coreLayout: View? = null

    fun setListener(listener: AgreementListener?) {
        this.listener = listener
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setCoreLayout(view: View?) {
        coreLayout = view
    }

    /** Agreeing runs [onAgree]; refusing finishes [activity]. */
    internal fun show(activity: Activity, onAgree: () -> Unit) {
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        coreLayout?.let { (it.parent as? ViewGroup)?.removeView(it); box.addView(it) }
        val links = LinearLayout(activity).apply { gravity = Gravity.CENTER }
        fun link(text: String, click: (AgreementListener) -> Unit) = links.addView(
            Button(activity, null, android.R.attr.borderlessButtonStyle).apply {
                this.text = text
                setOnClickListener { listener?.let(click) }
            })
        link("《用户协议》") { it.onUserAgreementClick() }
        link("《隐私政策》") { it.onPrivacyPolicyClick() }
        box.addView(links)
        AlertDialog.Builder(activity).setView(box).setCancelable(false)
            .setPositiveButton("同意") { _, _ -> onAgree() }
            .setNegativeButton("不同意") { _, _ -> activity.finish() }
            .show()
    }
}
