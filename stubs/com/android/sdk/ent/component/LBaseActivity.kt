// Stand-in for the "ent" SDK's launcher base activity (com.android.sdk.ent.component): shows the agreement dialog until the
// user agrees (remembered in SharedPreferences), then the splash for SplashConfig's duration, then calls jumpToMain().
package com.android.sdk.ent.component

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.sdk.ent.AgreementDialog
import com.android.sdk.ent.SplashConfig

abstract class LBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreateNew(savedInstanceState)
        val prefs = getSharedPreferences("ent_sdk", MODE_PRIVATE)
        if (!AgreementDialog.enabled || prefs.getBoolean("agreed", false)) {
            showSplash()
        } else {
            AgreementDialog.show(this) {
                prefs.edit().putBoolean("agreed", true).apply()
                showSplash()
            }
        }
    }

    /** Called from onCreate, before the agreement dialog or the splash shows. */
    open fun onCreateNew(savedInstanceState: Bundle?) {}

    /** Called once the agreement and the splash are done. */
    abstract fun jumpToMain()

    private fun showSplash() {
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            val drawable = SplashConfig.builder.progressDrawable
            if (drawable != 0) progressDrawable = ContextCompat.getDrawable(this@LBaseActivity, drawable)
        }
        setContentView(FrameLayout(this).apply {
            addView(ImageView(this@LBaseActivity).apply { setImageResource(applicationInfo.icon) },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply { setMargins(60, 0, 60, 120) })
        })
        ObjectAnimator.ofInt(bar, "progress", 0, 100).setDuration(SplashConfig.duration).start()
        bar.postDelayed({ if (!isFinishing) jumpToMain() }, SplashConfig.duration)
    }
}
