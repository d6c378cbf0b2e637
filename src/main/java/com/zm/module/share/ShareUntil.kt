/*
 * Sends text, web pages, videos, images, emoji and mini-program launches to WeChat, and web pages
 * and images to QQ, all from one shared object. Each WeChat share wraps one media object in a
 * WXMediaMessage and sends a friend-chat SendMessageToWX request through a freshly created and
 * registered API instance. QQ shares fill a Bundle and pass it to the lazily created Tencent
 * instance, whose listener toasts the outcome. Remote pictures are fetched with Glide's blocking
 * submit().get() on background threads, and the SDK or intent calls are then posted to the main
 * dispatcher. Most paths need BaseActivity.activity or BaseActivity.context to be set when called.
 */
package com.zm.module.share

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.wao.common.BaseActivity
import com.wao.common.BaseApplication
import com.wao.common.utils.ToastUtils
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ShareUntil {
    const val qqAppId = "YOUR_QQ_APP_ID"
    val wechatPackage = "com.tencent.mm"
    /**
     * Thumbnail size in pixels: downloads and emoji thumbnails use THUMB_WIDTH for both sides
     * (100x100), while shareBitmapToWx scales to 100x177.
     */
    const val THUMB_WIDTH = 100
    const val THUMB_HEIGHT = 177

    /** A picture that can't be downloaded or written ends its share with an error toast. */
    private val shareFailed = CoroutineExceptionHandler { _, e ->
        e.printStackTrace()
        ToastUtils.toast("分享错误")
    }

    /**
     * Runs entirely on the caller's thread, with no thumbnail, because no download is involved.
     */
    fun shareVideoToWx(videoUrl: String, title: String, videoDescription: String) {
        val video = WXVideoObject()
        video.videoUrl = videoUrl

        val msg = WXMediaMessage(video)
        msg.title = title
        msg.description = videoDescription

        val req = SendMessageToWX.Req()
        // The transaction is the type prefix followed by the current milliseconds, for example
        // "video" + 1234 gives "video1234".
        req.transaction = timestampName("video")
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession // Send to friend
        val api = WXAPIFactory.createWXAPI(BaseApplication.app, "YOUR_WX_APP_ID", true)
        api.registerApp("YOUR_WX_APP_ID")
        api.sendReq(req)
    }

    /**
     * Blocks until Glide has fetched the file and returns its bytes, or null on any Throwable,
     * including a null BaseActivity.activity, so callers must run it off the main thread and
     * handle null.
     */
    private fun downloadBytes(url: String): ByteArray? {
        val requestOptions = RequestOptions().override(THUMB_WIDTH, THUMB_WIDTH)
        try {
            val file = Glide.with(BaseActivity.activity!!).asFile()
                    .apply(requestOptions)
                    .load(url)
            val data = file.submit().get()
            return data.readBytes()
        } catch (e: Throwable) {
        }
        return null
    }

    /**
     * QQ
     */
    val tencent by lazy {
        // Created on first access and reused by every QQ share afterwards.
        Tencent.createInstance(qqAppId, BaseApplication.app)
    }

    /**
     * Unlike downloadBytes, failures are not caught here: a timeout after 60 seconds or a load
     * error is thrown to the caller, which must also be off the main thread.
     */
    fun downloadFile(url: String): File {
        val requestOptions = RequestOptions().timeout(60 * 1000)
        val file = Glide.with(BaseActivity.activity!!).asFile()
                .apply(requestOptions)
                .load(url)
                .submit()
        return file.get()
    }

    fun shareWebpageToQq(url: String, title: String, summary: String = "", img: String = "") {
        val bundle = Bundle()
        bundle.putString("title", title)
        bundle.putString("summary", summary);
        bundle.putString("targetUrl", url)
        bundle.putString("imageUrl", img)
        if (tencent != null)
            // The image is passed as a URL string for QQ to load itself, so no download happens on
            // this path.
            tencent?.shareToQQ(BaseActivity.activity, bundle, qqListener)
    }


    /**
     * QQ分享监听器
     */
    val qqListener = object : IUiListener {
        override fun onComplete(p0: Any?) {
            Toast.makeText(BaseActivity.context, "分享成功", Toast.LENGTH_SHORT).show()
        }

        override fun onCancel() {
            Toast.makeText(BaseActivity.context, "分享取消", Toast.LENGTH_SHORT).show()
        }

        override fun onError(p0: UiError?) {
            Toast.makeText(BaseActivity.context, "分享错误", Toast.LENGTH_SHORT).show()
        }
    }

    fun shareLocalImageToWx(localUrl: String) {
        // The outer coroutine only starts the main-thread one, so all the work below, including
        // the media-store insert, runs on the main thread.
        GlobalScope.launch {
            GlobalScope.launch(Dispatchers.Main) {
                val intent = Intent()
                // Targets WeChat's image share screen explicitly, so the chooser offers only that
                // component.
                val comp = ComponentName(wechatPackage, "com.tencent.mm.ui.tools.ShareImgUI")

                intent.component = comp
                intent.action = Intent.ACTION_SEND
                intent.type = "image/*"

                val imageUriList = ArrayList<Uri?>()
                var uri: Uri? = null
                try {
                    if (BaseActivity.context?.applicationInfo?.targetSdkVersion!! >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                       uri = Uri.parse( MediaStore.Images.Media.insertImage(BaseActivity.context?.contentResolver, localUrl, "share", null));
                    } else {
                       uri = Uri.fromFile(File(localUrl));
                    }
                    imageUriList.add(uri);
                } catch (e: Exception) {
                    // Nothing to share when the picture can't be put into the media store.
                    ToastUtils.toast("分享错误")
                    return@launch
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                // Needed because BaseActivity.context may not be an Activity, and starting an
                // activity from a non-activity context requires a new task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                BaseActivity.context?.startActivity(Intent.createChooser(intent, "Share"))
            }
        }
    }


    fun shareLocalImageToQQ(localUrl: String) {
        GlobalScope.launch() {
            if (tencent == null) {
                return@launch
            }
            // The Tencent call is made on the main thread; the outer coroutine only checks that
            // the instance exists.
            GlobalScope.launch(Dispatchers.Main) {
                val bundle = Bundle()
                bundle.putInt(
                        "req_type",
                        5
                )
                bundle.putString("imageLocalUrl", localUrl)
                tencent?.shareToQQ(BaseActivity.activity, bundle, qqListener)
            }
        }
    }
    /**
     * 微信好友
     */
    fun shareWebpageToWx(url: String, title: String, summary: String = "", img: String = "") {
        // Runs on the AsyncTask pool because downloadBytes blocks while it fetches the thumbnail.
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = url
            val msg = WXMediaMessage(webpage)
            msg.title = title
            msg.description = summary

            // With an empty img, or a failed download, the message is sent without a thumbnail.
            if (img.isNotEmpty()) {
                val thumb = downloadBytes(img)
                if (thumb != null) {
                    // thumbnail limited to 32 KB
                    msg.thumbData = compressToLimit(BitmapFactory.decodeByteArray(thumb, 0, thumb.size), 32768);
                }
            }

            val req = SendMessageToWX.Req()
            req.transaction = timestampName("webpage")
            req.message = msg
            req.scene = SendMessageToWX.Req.WXSceneSession // Send to friend
            val api = WXAPIFactory.createWXAPI(BaseApplication.app, "YOUR_WX_APP_ID", true)
            api.registerApp("YOUR_WX_APP_ID")
            api.sendReq(req)
        }
    }

    fun shareTextToWx(text: String) {
        val textObj = WXTextObject()
        textObj.text = text
        val msg = WXMediaMessage()
        msg.mediaObject = textObj
        msg.description = text
        val req = SendMessageToWX.Req()
        req.transaction = timestampName("text")
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession  //// Send to friend
        val api = WXAPIFactory.createWXAPI(BaseApplication.app, "YOUR_WX_APP_ID", true)
        api.registerApp("YOUR_WX_APP_ID")
        api.sendReq(req)
    }

    /**
     * Runs on the caller's thread; the thumbnail is scaled to 100x177 and recycled by toJpegBytes
     * after encoding.
     */
    fun shareBitmapToWx(bmp: Bitmap) {
        val imageObject = WXImageObject(bmp)

        val msg = WXMediaMessage()
        msg.mediaObject = imageObject

        val thumbBmp: Bitmap = Bitmap.createScaledBitmap(bmp, THUMB_WIDTH, THUMB_HEIGHT, true)
        msg.thumbData = toJpegBytes(thumbBmp)

        val req = SendMessageToWX.Req()
        req.transaction = timestampName("img")
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession // Send to friend
        val api = WXAPIFactory.createWXAPI(BaseApplication.app, "YOUR_WX_APP_ID", true)
        api.registerApp("YOUR_WX_APP_ID")
        api.sendReq(req)
    }

    /**
     * Compresses to JPEG and recycles the given bitmap.
     */
    fun toJpegBytes(bitmap: Bitmap): ByteArray {
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
        return bos.toByteArray()
    }

    private fun toPngBytes(bmp: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        val quality = 30
        bmp.compress(Bitmap.CompressFormat.PNG, quality, baos)
        baos.close()
        return baos.toByteArray()
    }

    /** JPEG bytes at the highest quality (steps of 10) that fits in [limit] bytes. */
    private fun compressToLimit(bmp: Bitmap, limit: Int): ByteArray {
        var quality = 100
        var bytes: ByteArray
        do {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            quality -= 10
        } while (bytes.size > limit && quality > 0)
        return bytes
    }

    private fun timestampName(type: String?): String {
        // A null type gives just the milliseconds as a string.
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    /**
     * Downloads the image and copies it into the public pictures folder, returning the new path.
     */
    private fun saveImageToPictures(url: String): String {
        val picFile = Glide.with(BaseActivity.activity!!).asFile()
                .load(url)
                .submit()
                .get()
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absoluteFile, "doutu_share_img")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // The extension comes only from the URL: one ending in ".gif" gives "<millis>.gif", and
        // any other URL gives "<millis>.jpg".
        val fileName = if (url.endsWith(".gif")) {
            "${System.currentTimeMillis()}.gif"
        } else {
            "${System.currentTimeMillis()}.jpg"
        }
        val newFile = File(dir, fileName)
        newFile.createNewFile()
        // Overwrites the empty file that createNewFile just made.
        picFile.copyTo(newFile, true)
        return newFile.absolutePath
    }

    /**
     * The thumbnail is the picture loaded as a 100x100 bitmap and PNG-encoded, and the emoji data
     * is the raw bytes fetched by downloadBytes, which may be null. Both downloads block inside
     * the background coroutine before the request is sent on the main thread.
     */
    fun shareEmojiToWX(picUrl: String, bmp: Bitmap) {
        GlobalScope.launch(shareFailed) {
            val emoji = WXEmojiObject()

            val msg = WXMediaMessage()
            msg.mediaObject = emoji

            val requestOptions = RequestOptions()
                    .override(THUMB_WIDTH, THUMB_WIDTH)

            val bigPic = Glide.with(BaseActivity.activity!!).asBitmap()
                    .apply(requestOptions)
                    .load(picUrl)

            val bitmap1 = bigPic.submit().get()

            msg.thumbData = toPngBytes(bitmap1)

            emoji.emojiData = downloadBytes(picUrl)
            Log.d("Download", msg.thumbData.size.toString())

            GlobalScope.launch(Dispatchers.Main) {
                val req = SendMessageToWX.Req()
                req.transaction = timestampName("emoji")
                req.message = msg
                req.scene = SendMessageToWX.Req.WXSceneSession // Send to friend
                val api = WXAPIFactory.createWXAPI(BaseApplication.app, "YOUR_WX_APP_ID", true)
                api.registerApp("YOUR_WX_APP_ID")
                api.sendReq(req)
            }
        }
    }

    fun shareImageToQQ(url: String) {
        GlobalScope.launch(shareFailed) {
            // Saving the picture runs in this background coroutine, and then the local path is
            // handed on; a failed download or copy goes to shareFailed.
            shareLocalImageToQQ(saveImageToPictures(url))
        }
    }

    /**
     * Same flow as shareImageToQQ, but the saved picture opens WeChat's share screen through an
     * intent instead of the SDK.
     */
    fun shareImageToWx(url: String) {
        GlobalScope.launch(shareFailed) {
            shareLocalImageToWx(saveImageToPictures(url))
        }
    }


    /**
     * Cached by ensureWxApi and used only for mini-program launches; the share methods create
     * their own instances.
     */
    var wxApi: IWXAPI? = null

    fun launchMiniProgram(appId: String, path: String) {
        val req = WXLaunchMiniProgram.Req()
        req.userName = appId // 填写原始ID
        req.path = path
        req.miniprogramType = 0; // 正式版
        ensureWxApi()?.sendReq(req)
    }

    /**
     * Creates the instance once and returns the cached one after that. Unlike the share methods,
     * it does not call registerApp here.
     */
    fun ensureWxApi(): IWXAPI? {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(BaseApplication.app, "YOUR_WX_APP_ID", true)
        }
        return wxApi
    }

}
