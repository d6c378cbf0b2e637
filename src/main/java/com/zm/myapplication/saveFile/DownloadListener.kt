/*
 * Receives one download's events, ending in a failure or the saved path.
 */
package com.zm.myapplication.saveFile

interface DownloadListener {
    fun onRunning()
    fun onFailed(throwable: Throwable)
    fun onPrepare()
    fun onSuccess(path: String)
}
