/*
 * Opens the asset, reads every byte, decodes them in the named charset and closes the stream; any
 * failure, including an unknown charset, is logged and yields empty text.
 */
package com.velletia.camera.api.util

import android.content.Context
import java.nio.charset.Charset

object AssetReader {
    /** The whole asset as text, or "" when it cannot be read. */
    @JvmStatic
    fun readAsset(context: Context, name: String, charset: String): String = try {
        context.assets.open(name).use { String(it.readBytes(), Charset.forName(charset)) }
    } catch (e: Exception) {
        Logger.error(e)
        ""
    }
}
