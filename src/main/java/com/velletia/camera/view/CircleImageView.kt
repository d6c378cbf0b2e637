/*
 * Rebuilds a circular clip path on every draw and lets ImageView paint inside it.
 */
package com.velletia.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView

/** An ImageView whose picture is drawn clipped to the largest circle that fits the view. */
class CircleImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private val circle = Path()

    override fun onDraw(canvas: Canvas) {
        circle.reset()
        // A 200 by 100 view, for example, gives a radius of 50 centred at (100, 50).
        circle.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(circle)
        super.onDraw(canvas)
        // restore drops the clip, so drawing after onDraw is not cut.
        canvas.restore()
    }
}
