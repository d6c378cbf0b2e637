/*
 * Supplies a guide-layer component that inflates the same layer_face_tips layout as
 * FaceTipsComponent but starts no video. It shows a toast when tapped and reports the same fixed
 * anchor, fit position and offsets.
 */
package com.velletia.camera.funnypic.widget.component

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.velletia.camera.R
import com.velletia.camera.funnypic.widget.masking.GuideComponent

class PermissionTipsComponent : GuideComponent {
    override fun getView(inflater: LayoutInflater?): View {
        // A null inflater makes this cast throw.
        val view: LinearLayout =
            inflater?.inflate(R.layout.layer_face_tips, null) as LinearLayout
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
