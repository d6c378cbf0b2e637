/*
 * readBitmap throws IllegalArgumentException when a file cannot be decoded, while toBitmap returns
 * null for empty text, malformed base64 or bytes that are not an image. toBase64 compresses at
 * quality 90, JPEG unless another format is given, and encodes without line breaks.
 */
package com.velletia.camera.api.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Bitmaps to and from the base64 text the image API sends and returns. */
object BitmapHelper {
    @JvmStatic
    fun readBitmap(path: String): Bitmap = BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("cannot decode $path")

    @JvmStatic
    @JvmOverloads
    fun toBase64(bitmap: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(format, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** null when the text is empty or not an image. */
    @JvmStatic
    fun toBitmap(base64: String?): Bitmap? {
        if (base64.isNullOrEmpty()) return null
        val bytes = try { Base64.decode(base64, Base64.DEFAULT) } catch (e: IllegalArgumentException) { return null }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
