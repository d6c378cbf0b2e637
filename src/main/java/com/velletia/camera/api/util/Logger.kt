/*
 * enabled starts true, and init sets it from the app's FLAG_DEBUGGABLE bit, keeping it true when
 * given no context. log obeys that switch, while error always writes, with the throwable's stack.
 */
package com.velletia.camera.api.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/** Log of the camera API calls; plain messages only in debuggable builds, errors always. */
object Logger {
    private const val TAG = "CameraApi"
    private var enabled = true

    @JvmStatic
    fun init(context: Context?) {
        enabled = context == null || context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    @JvmStatic
    fun log(msg: String?) {
        if (enabled) Log.d(TAG, msg ?: "null")
    }

    @JvmStatic
    fun error(t: Throwable?) {
        Log.e(TAG, t?.message ?: "error", t)
    }
}
