/*
 * The state is two shared mutable strings, so the last save or setCompressPath call wins for every
 * reader.
 */
package com.velletia.camera.utils

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Names and saves the result pictures (externalFilesDir/generate_result_img/<fileName>). */
object ImageSaver {
    val instance get() = this

    /** The name of the last saved or taken picture. */
    @JvmField
    var fileName = ""

    /** The (compressed) path of the last picture picked from the gallery. */
    @JvmField
    var sourcePath = ""

    fun setCompressPath(path: String) {
        sourcePath = path
    }

    fun getFileName() = fileName

    fun fileName() = fileName

    /**
     * Each character is drawn on its own from 36 letters and digits.
     */
    fun randomString(length: Int) = (1..length).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")

    /**
     * A save at 14:05:09, for example, gives the date, then -14-05-09, eight random characters and
     * .jpg; the random tail keeps two saves made in the same second apart.
     */
    fun createFileName() = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date()) + randomString(8) + ".jpg"

    /** Writes the bitmap as a JPEG under a new [fileName]. */
    fun save(bitmap: Bitmap, context: Context) {
        val dir = File(context.getExternalFilesDir(""), "generate_result_img").apply { mkdirs() }
        // fileName changes before the write, so it names the new file even when writing fails.
        fileName = createFileName()
        File(dir, fileName).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }
}
