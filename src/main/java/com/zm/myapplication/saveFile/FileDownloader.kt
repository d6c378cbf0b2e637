/*
 * Downloads a URL into the public Downloads directory through the system DownloadManager and
 * reports its status to a DownloadListener. download takes the file name from the URL and hands
 * off to enqueueDownload, which builds the request, calls onPrepare, enqueues it and registers a
 * receiver for download-complete broadcasts. That receiver looks up its own download id and calls
 * onFailed, onRunning or onSuccess with the saved path. The DownloadManager is fetched once, on
 * the first enqueue, and every receiver queries through it.
 */
package com.zm.myapplication.saveFile

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment

import java.io.File

/**
 * downloadId, the listener and absPath hold the latest download; each download's receiver keeps
 * its own, so every download is reported to its own listener.
 */
object FileDownloader {
    private lateinit var downManager: DownloadManager
    var downloadId: Long = 0
    private lateinit var downloadListener: DownloadListener
    private lateinit var absPath: String

    private fun extractFileName(url: String): String {
        val fileStr: String = url.substring(url.lastIndexOf("/") + 1)
        return fileStr.substring(
            0,
            if ((fileStr.indexOf("?") == -1)) {
                fileStr.length
            } else {
                fileStr.indexOf("?")
            }
        )
    }

    fun download(context: Context, url: String, downloadListener: DownloadListener) {
        enqueueDownload(context, url, extractFileName(url), downloadListener)
    }

    /**
     * @des 下载功能
     * url：下载地址
     */
    fun enqueueDownload(
        context: Context,
        url: String,
        name: String,
        downloadListener: DownloadListener
    ) {
        this.downloadListener = downloadListener
        val request = DownloadManager.Request(Uri.parse(url))
        request.setAllowedOverRoaming(false) // 禁止漫游

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE) // 通知栏可见
        request.setTitle(name) //设置文件名
        request.setDescription("文件正在下载中......") // 设置下载描述
        request.setVisibleInDownloadsUi(true)
        val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path,
            name
        )
        request.setDestinationUri(Uri.fromFile(file))
        absPath = file.absolutePath //系统文件管理地址
        // Later calls reuse the manager from the first call, whatever context they pass.
        if (!::downManager.isInitialized) {
            downManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        }
        if (downManager != null) {
            downloadListener.onPrepare()
            // The id returned here is handed to the receiver below, so each receiver tracks only
            // the download enqueued in the same call.
            downloadId = downManager.enqueue(request)
        }
        // A new receiver is registered for every download, on the application context. It
        // unregisters itself on failure, on success or when the download is gone.
        val intentFilter = IntentFilter("android.intent.action.DOWNLOAD_COMPLETE")
        context.applicationContext.registerReceiver(DownloadCompleteReceiver(downloadId, absPath, downloadListener), intentFilter)
    }

    private class DownloadCompleteReceiver(
        val downloadId: Long, val absPath: String, val downloadListener: DownloadListener
    ) : BroadcastReceiver() {
        /**
         * Returns the percent done, e.g. 512 of 2048 bytes gives 512 * 100 / 2048 = 25.
         */
        fun getProgress(c: Cursor): Long {
            val downloadBytesIdx =
                c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalBytes =
                c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val downloadBytes = c.getLong(downloadBytesIdx)
            return downloadBytes * 100 / totalBytes
        }

        @SuppressLint("Range")
        override fun onReceive(context: Context?, intent: Intent?) {
            val query = DownloadManager.Query()
            // Status is read for this receiver's own download, not for the id carried in the
            // intent.
            query.setFilterById(downloadId)
            // downManager is always set here, because a receiver is only created after
            // enqueueDownload has initialized it.
            val c: Cursor = downManager.query(query)
            if (c.moveToFirst()) {
                val status: Int = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                // Any other status, such as pending or paused, leaves the receiver registered and
                // tells the listener nothing.
                when (status) {
                    DownloadManager.STATUS_FAILED -> {
                        if (downloadListener != null) {
                            downloadListener.onFailed(Exception("下载失败"))
                        }
                        context?.unregisterReceiver(this)
                    }
                    DownloadManager.STATUS_RUNNING -> {
                        if (downloadListener != null) {
                            downloadListener.onRunning()
                        }
                    }
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        if (downloadListener != null) {
                            downloadListener.onSuccess(absPath)
                        }
                        context?.unregisterReceiver(this)
                    }
                }
            } else context?.unregisterReceiver(this) // the download was removed or cancelled
            // The cursor is closed on every path, after any unregister.
            c.close()
        }
    }

    @Suppress("unused")
    fun getSavePath(context: Context): String? {
        return try {
            // On API 29 and up, when the app also targets 29 or higher, this uses the app's own
            // external files directory; otherwise it uses the root of shared external storage, and
            // any exception gives null.
            if (Build.VERSION.SDK_INT >= 29 && context.applicationInfo.targetSdkVersion >= 29) {
                context.getExternalFilesDir(null)!!.absolutePath
            } else {
                Environment.getExternalStorageDirectory().absolutePath
            }
        } catch (e: Throwable) {
            null
        }

    }
}
