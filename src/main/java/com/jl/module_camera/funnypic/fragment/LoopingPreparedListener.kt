package com.jl.module_camera.funnypic.fragment

import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView

/**
 * Makes the player loop once prepared. The cover image is hidden only when video rendering starts.
 */
class LoopingPreparedListener(private val iv: ImageView) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        mp!!.let {
            it.setOnInfoListener { mp, what, extra ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    iv.visibility = View.GONE
                }
                true
            }
            it.isLooping = true
        }
    }
}
