/*
 * Inserts a MediaStore row, then streams the file's bytes into it.
 */
package com.zm.myapplication.saveFile

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.net.URLConnection

object AlbumSaver {
    /** Copies the file into the gallery through MediaStore (Movies for a video, Pictures otherwise). */
    fun saveToAlbum(context: Context, file: File) {
        // The type comes from the file extension, so a.jpg gives image/jpeg; a file with an
        // unknown extension is saved as video/mp4.
        val mime = URLConnection.guessContentTypeFromName(file.name) ?: "video/mp4"
        val video = mime.startsWith("video")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // RELATIVE_PATH exists from Android 10 on; on earlier versions, MediaStore chooses the
            // folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
            }
        }
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A failed insert ends the save without an error.
        val uri = context.contentResolver.insert(collection, values) ?: return
        // use closes both streams, even when copying throws.
        context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
    }
}
