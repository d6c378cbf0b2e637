/*
 * Continues a pulse once a first animation ends by starting an endless scale on the same view,
 * where each leg lasts the given duration.
 */
package com.velletia.camera.utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

class PulseAnimationListener(
    private val duration: Long,
    private val view: View
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {

    }

    override fun onAnimationEnd(animation: Animation) {
        // Scales the view from full size to 90% around its center. REVERSE makes it grow back, so
        // with 300 ms one full pulse takes 600 ms.
        val reverseScaleAnimation = ScaleAnimation(
            1.0f, 0.9f, 1.0f, 0.9f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            this.duration = duration
            repeatMode = Animation.REVERSE  // 设置动画重复模式为反向重复
            repeatCount = Animation.INFINITE  // 设置动画无限重复
        }
        // The new animation has no listener, so the chain ends with this endless loop.
        view.animation = reverseScaleAnimation
        view.startAnimation(view.animation)
    }

    override fun onAnimationRepeat(animation: Animation) {

    }

}
