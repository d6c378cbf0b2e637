/*
 * Pulses a view: it grows from 90% to full size over one second, then PulseAnimationListener keeps
 * shrinking it at the given duration. A null view is ignored.
 */
package com.velletia.camera.utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

object ViewPulseAnimator {
    fun startPulse(view: View?, duration: Long = 300L) {
        if (view == null) return

        val scaleAnimation = ScaleAnimation(
            0.9f, 1.0f, 0.9f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            this.duration = 1000  // 放大动画持续 1 秒
            setAnimationListener(PulseAnimationListener(duration, view))
        }
        view.startAnimation(scaleAnimation)
    }
}
