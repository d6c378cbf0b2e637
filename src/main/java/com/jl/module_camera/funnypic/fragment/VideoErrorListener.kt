/*
 * Stops VideoView playback on any error. Returning true marks the error handled, so no completion
 * callback follows.
 */
package com.jl.module_camera.funnypic.fragment

import android.media.MediaPlayer
import android.widget.VideoView

class VideoErrorListener(private val videoView: VideoView) : MediaPlayer.OnErrorListener {
    override fun onError(p0: MediaPlayer?, p1: Int, p2: Int): Boolean {
        videoView.stopPlayback()
        return true
    }
}
