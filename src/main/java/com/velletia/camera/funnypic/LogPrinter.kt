/*
 * Logs long text as several shorter entries, since one logcat entry has a length limit. printLong
 * skips a null or empty tag or message and logs 3072-character chunks at error level. printChunked
 * logs info-level chunks whose size shrinks with the tag length. printLargeText trims the text and
 * logs 4000-character pieces through LogUtils.
 */
package com.velletia.camera.funnypic

import android.util.Log
import com.wao.common.utils.LogUtils

object LogPrinter {
    private const val TAG = "aaa"

    fun  printLong(aTag:String?,aMsg:String?){
        if (aTag !=null && aTag.isNotEmpty() && aMsg !=null &&  aMsg.isNotEmpty()){
            val maxLogSize = 3072
            if (aMsg.length > maxLogSize) {


                var msg: String =aMsg

                while (true) {


                    // For example, 7000 characters are logged as 3072, 3072 and 856.
                    if (msg.length > maxLogSize) {
                        val chunk: String = msg.substring(0, maxLogSize)
                        msg = msg.substring(maxLogSize)
                        Log.e(aTag, chunk)
                    } else {
                        Log.e(aTag, msg)
                        break;
                    }
                }
            } else {
                Log.e(aTag, aMsg)
            }
        }
    }
    fun print(message: String) {
        printChunked(TAG, message)
    }

    fun printChunked(tag: String, msg: String) {
        // With the fixed tag "aaa" the limit is 1998, so 5000 characters are logged as 1998, 1998
        // and 1004.
        val limit = 2001 - tag.length
        var data = msg
        while (data.length > limit) {
            val chunk = data.substring(0, limit)
            data = data.substring(limit)
            Log.i(tag, chunk)
        }
        // The remainder is always logged, even when the message is empty.
        Log.i(tag, data)
    }

    /**
     * 打印大文本
     * @param str String
     */
    fun printLargeText(str: String) {
        val maxLongSize = 4000
        // This drops leading and trailing characters at or below a space, control characters
        // included.
        val trim = str.trim { it <= ' ' }
        var message: String? = null
        // For 9000 characters, i takes 0, 4000 and 8000, which gives pieces of 4000, 4000 and
        // 1000.
        for (i in 0 until trim.length step maxLongSize) {
            val limit = i + maxLongSize
            message = if (trim.length <= limit) {
                trim.substring(i)
            } else trim.substring(i, limit)
            // Each piece is trimmed again, so whitespace that falls at a chunk edge does not
            // appear in the log.
            LogUtils.i("str", message.trim { it <= ' ' })
        }
    }
}
