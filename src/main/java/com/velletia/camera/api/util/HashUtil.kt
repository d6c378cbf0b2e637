/*
 * Both paths feed MD5 and print the 16-byte digest as 32 lowercase hex digits, two per byte. Text
 * is hashed as its UTF-8 bytes, and files stream through an 8 KB buffer until read returns -1.
 */
package com.velletia.camera.api.util

import java.io.File
import java.security.MessageDigest

/** MD5 as lowercase hex: of a string (request signs) or of a file's bytes (result cache keys). */
object HashUtil {
    @JvmStatic
    fun hash(text: String): String = hex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))

    @JvmStatic
    fun hashFile(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return hex(md.digest())
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
