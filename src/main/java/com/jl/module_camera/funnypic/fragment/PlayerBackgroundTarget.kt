/*
 * Glide target that sets a loaded drawable as a PlayerView background, serving as a cover frame.
 * Clearing does nothing, so the last drawable stays.
 */
package com.jl.module_camera.funnypic.fragment

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.ui.PlayerView

class PlayerBackgroundTarget(private val playerView: PlayerView) : CustomTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        playerView.background = resource
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
