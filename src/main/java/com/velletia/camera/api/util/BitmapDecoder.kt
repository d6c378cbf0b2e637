/*
 * Keeps the aspect ratio: 4000×3000 gives a scale of 1280/4000 = 0.32 and a new 1280×960 bitmap,
 * while a bitmap with both sides at most 1280 is returned itself.
 */
package com.velletia.camera.api.util

import android.graphics.Bitmap

object BitmapDecoder {
    private const val MAX_SIDE = 1280

    /** Scales the bitmap down so that its longer side is at most 1280 px (upload size). */
    @JvmStatic
    fun compress(bitmap: Bitmap): Bitmap {
        val side = maxOf(bitmap.width, bitmap.height)
        if (side <= MAX_SIDE) return bitmap
        val scale = MAX_SIDE.toFloat() / side
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }
}
