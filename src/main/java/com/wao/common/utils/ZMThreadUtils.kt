/*
 * Each call starts its own thread, which sleeps and then runs block there, not on the main thread.
 */
package com.wao.common.utils

import kotlin.concurrent.thread

object ZMThreadUtils {

    /** Runs [block] on a new background thread after [delayMs] milliseconds. */
    fun runDelayInSubThread(delayMs: Long, block: () -> Unit) {
        thread {
            Thread.sleep(delayMs)
            block()
        }
    }
}
