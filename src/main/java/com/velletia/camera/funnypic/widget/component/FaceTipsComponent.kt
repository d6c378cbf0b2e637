/*
 * Supplies a guide-layer component whose view is inflated from layer_face_tips and plays the given
 * video in a VideoView. getView inflates the layout, starts playback through dealPreLoad and adds
 * a click handler that shows a toast. The remaining overrides return fixed placement values that
 * the guide uses to position the view.
 */
package com.velletia.camera.funnypic.widget.component

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.VideoView
import android.widget.Toast

import com.velletia.camera.R
import com.velletia.camera.funnypic.widget.masking.GuideComponent

class FaceTipsComponent(video_url: String) : GuideComponent {

    val videoUrl: String = video_url

    /**
     * Playback starts as soon as the path is set. The listeners attached afterwards still apply to
     * this playback.
     */
    fun dealPreLoad(v: VideoView, url: String) {

        v.apply {
            setVideoPath(url)
            start()
        }

        // Once prepared, the player loops, and every info event is consumed by returning true.
        v.setOnPreparedListener { mp ->

            mp.setOnInfoListener { mp, what, extra ->
                true
            }
            mp.isLooping = true
        }
        // On an error, playback stops, and returning true marks the error as handled.
        v.setOnErrorListener { _, _, _ ->
            v.stopPlayback()
            true
        }
    }

    override fun getView(inflater: LayoutInflater?): View {
        // A null inflater gives null, and casting that to LinearLayout throws.
        val view: LinearLayout =
            inflater?.inflate(R.layout.layer_face_tips, null) as LinearLayout
        val vv = view.findViewById<VideoView>(R.id.layout_vv)
        dealPreLoad(vv, videoUrl)

        view.setOnClickListener { v ->
            Toast.makeText(v.context, "引导层被点击了", Toast.LENGTH_SHORT).show()
        }

        return view
    }

    override fun getAnchor(): Int {
        return 2
    }

    override fun getFitPosition(): Int {
        return 32
    }

    override fun getXOffset(): Int {
        return 0
    }

    override fun getYOffset(): Int {
        return -30
    }
}
