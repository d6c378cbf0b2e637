// Stand-in for the layered image view SDK (com.sdks.layeredimageview, not served): draws a background bitmap, the added
// foreground layers ("roles") over it and a foreground bitmap on top, and exports the composite.
package com.sdks.layeredimageview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class LayeredImageViewContainer(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /** The added layers, each with whether it is scaled to fit the view (else drawn at its own size, centred). */
    val roles = ArrayList<Pair<Bitmap, Boolean>>()
    private var backgroundBitmap: Bitmap? = null
    private var foregroundBitmap: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    fun addForegroundBitmapLayer(bitmap: Bitmap, fitView: Boolean) {
        roles.add(bitmap to fitView)
        invalidate()
    }

    fun setBackgroundBitmap(bitmap: Bitmap?) {
        backgroundBitmap = bitmap
        invalidate()
    }

    fun setForegroundBitmap(bitmap: Bitmap?) {
        foregroundBitmap = bitmap
        invalidate()
    }

    /** The composite at the view's size (or, before layout, the background's or first layer's size) times [scale]. */
    fun exportBitmap(scale: Float): Bitmap {
        val base = backgroundBitmap ?: roles.firstOrNull()?.first
        val w = if (width > 0) width else base?.width ?: 1
        val h = if (height > 0) height else base?.height ?: 1
        val out = Bitmap.createBitmap(maxOf(1, (w * scale).toInt()), maxOf(1, (h * scale).toInt()), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.scale(scale, scale)
        drawLayers(canvas, w, h)
        return out
    }

    override fun onDraw(canvas: Canvas) {
        drawLayers(canvas, width, height)
    }

    private fun drawLayers(canvas: Canvas, w: Int, h: Int) {
        backgroundBitmap?.let { canvas.drawBitmap(it, null, Rect(0, 0, w, h), paint) }
        for ((bitmap, fitView) in roles) {
            val s = if (fitView) minOf(w.toFloat() / bitmap.width, h.toFloat() / bitmap.height) else 1f
            val bw = (bitmap.width * s).toInt()
            val bh = (bitmap.height * s).toInt()
            canvas.drawBitmap(bitmap, null, Rect((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2), paint)
        }
        foregroundBitmap?.let { canvas.drawBitmap(it, null, Rect(0, 0, w, h), paint) }
    }
}
