/*
 * Both paths call android.util.Log at debug or info level; a Logger only fixes the tag.
 */
package com.wao.common.utils

import android.util.Log

/** Logcat lines, directly or through a tagged [Logger]. */
object LogUtils {

    class Logger(private val tag: String) {
        fun d(msg: String?) {
            // The template turns a null message into the text null.
            Log.d(tag, "$msg")
        }

        fun i(msg: String?) {
            Log.i(tag, "$msg")
        }
    }

    fun tag(tag: String) = Logger(tag)

    fun debug(tag: String, msg: String?) {
        Log.d(tag, "$msg")
    }

    fun i(tag: String, msg: String?) {
        Log.i(tag, "$msg")
    }
}
