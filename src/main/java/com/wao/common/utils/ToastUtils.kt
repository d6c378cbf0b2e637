/*
 * Posts every toast to the main looper and uses the application context, so a toast can outlive
 * the screen that asked for it.
 */
package com.wao.common.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.wao.common.BaseApplication

object ToastUtils {

    /** A short toast; callable from any thread (it is shown from the main thread). */
    fun toast(msg: String?) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(BaseApplication.app, msg, Toast.LENGTH_SHORT).show() }
    }
}
