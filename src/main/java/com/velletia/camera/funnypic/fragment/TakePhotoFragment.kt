/*
 * Shows a looping preview of the chosen dress video while the user's photo is sent to the
 * face-fusion service, then polls the job until a result video is ready and hands it to the
 * save/share route. initViews is the entry point once the fragment is first visible; it starts
 * loadPreview and submitMakeVideo. The submit callback schedules delayQueryJob, which calls
 * queryVideoResult, and that method keeps rescheduling itself while the job waits. The shared
 * mDestroyed flag stops late network and player callbacks from touching views or routing after
 * onDestroy. Back navigation always goes through a confirmation dialog held in mBackDialog, which
 * later dialogs dismiss.
 */
package com.velletia.camera.funnypic.fragment

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.MyApplication

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cp.sdk.common.network.HttpResponse
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.wao.common.BaseApplication
import com.wao.common.BaseFragment
import com.wao.common.router.KueRouter
import com.wao.common.utils.ScreenUtils
import com.velletia.camera.R
import com.velletia.camera.api.util.BitmapDecoder
import com.velletia.camera.api.util.BitmapHelper
import com.velletia.camera.core.data.DressInfo
import com.velletia.camera.funnypic.LogPrinter
import com.velletia.camera.funnypic.api.FaceFusionApi
import com.velletia.camera.funnypic.entity.CheckVideoResp
import com.velletia.camera.funnypic.entity.SubmitResp
import com.velletia.camera.funnypic.widget.DialogUtils
import com.velletia.camera.funnypic.widget.DialogView

import datareport.DataReporter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import magicx.device.DeviceContext

@Route(path = "/funny_pic/make_video")
class TakePhotoFragment : BaseFragment() {
    /**
     * These view references are assigned in initViews, not in onCreateView.
     */
    private lateinit var mContainerLl: LinearLayout
    private lateinit var mBackIv: ImageView
    private var mGson: Gson? = null
    private lateinit var mContentTv: TextView
    private lateinit var mPreVV: PlayerView
    private lateinit var mPreIv: ImageView
    /**
     * Reset to false in onCreateView and set to true in onDestroy. The query callbacks, the submit
     * error callback and the result player listener read it before showing dialogs or pushing
     * routes.
     */
    private var mDestroyed: Boolean = false
    /**
     * Holds the most recent back-confirmation dialog so that a finished result or an error dialog
     * can close it; it stays null until back is first pressed.
     */
    private var mBackDialog: DialogView? = null

    /**
     * Supplies the name used in every report call, the preview video and cover URLs, and the id
     * sent with the submission.
     */
    @Autowired
    lateinit var dressInfo: DressInfo

    /**
     * Stays -1 when no position is supplied; it is only forwarded to the save/share route.
     */
    @Autowired
    @JvmField
    var position: Int = -1

    /**
     * Path of the local photo that submitMakeVideo reads, compresses and encodes.
     */
    @Autowired
    lateinit var imagePath: String

    /**
     * Preview player built in loadPreview and attached to mPreVV; the lifecycle methods reach it
     * through mPreVV.player.
     */
    var mPlayer: SimpleExoPlayer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mDestroyed = false
        return inflater.inflate(R.layout.fragment_make_video, container, false)

    }

    /**
     * Both branches return true, so the back press is always consumed; the page is left only
     * through the confirm button in the dialog.
     */
    override fun onBackPressed(): Boolean {
        LogPrinter.printChunked("aaa", "-----------> back click !")
        return DialogUtils.createDialog(requireContext(), R.layout.dialog_take_photo_back)?.let {
            mBackDialog = it
            it.findViewById<Button>(R.id.dialog_take_photo_back_confirm_btn)
                .setOnClickListener(ConfirmBackClickListener(it, this))
            it.findViewById<Button>(R.id.dialog_take_photo_back_wait_btn)
                .setOnClickListener(WaitBackClickListener(it, this))
            it.show()
            DataReporter.logClick("s", "", dressInfo.name)

            true
        } ?: true
    }

    /**
     * Reporting comes first, then initViews, which also submits the photo, so the submission
     * starts when the page first becomes visible.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        DataReporter.logStart("s", "", dressInfo.name)
        initViews()
        LogPrinter.print("--------------> 视频地址${dressInfo.video_url}")
    }

    override fun onDestroy() {
        super.onDestroy()
        mDestroyed = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the preview player together with the view that shows it.
        mPreVV.player?.release()
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes only while this fragment is on top of the router, so the preview does
        // not restart underneath a pushed page.
        if (router.currentFragment == this) {
            mPreVV.player?.play()
        }
    }

    override fun onPause() {
        super.onPause()
        mPreVV.player?.pause()
    }

    /**
     * Views are found through the activity. They are assigned before loadPreview runs because it
     * uses mPreIv and mPreVV, and the submission starts last.
     */
    private fun initViews() {

        mGson = Gson()

        mPreVV = requireActivity().findViewById(R.id.fragment_make_video_pre_vv)
        mPreIv = requireActivity().findViewById(R.id.fragment_make_video_pre_iv)
        mContentTv = requireActivity().findViewById(R.id.fragment_mv_content_tv)
        mContainerLl = requireActivity().findViewById(R.id.fragment_make_video_ll)
        mBackIv = requireActivity().findViewById(R.id.fragment_mv_back_iv)

        // The on-screen back arrow goes through the same confirmation dialog as the system back
        // key.
        mBackIv.setOnClickListener {
            onBackPressed()
        }
        mContentTv.text = dressInfo.name

        val videoUrl = dressInfo.video_url
        val coverImageUrl = dressInfo.cover_image_url
        loadPreview(videoUrl, coverImageUrl)

        submitMakeVideo()
    }

    /**
     * Each response is parsed as CheckVideoResp. A non-zero errorCode shows the error dialog,
     * waiting or queued polls again, failed shows the error dialog, and done buffers the result.
     * Any other status code matches no branch, so no further poll is scheduled.
     */
    fun queryVideoResult(delayTime: Long, jobId: String) {
        LogPrinter.print("--------------> TakePhtot 查询结果job_id：${jobId}")
        FaceFusionApi.getInstance().queryJob(jobId, object : HttpResponse() {
            override fun onResponseStreamInUI(bytes: ByteArray?) {
                if (mDestroyed) {
                    return
                }
                LogPrinter.printChunked("aaa", "---------------> " + "queryVideoResult1 ${bytes?.toString(Charsets.UTF_8)}")

                val checkVideoResp = CheckVideoResp(bytes?.toString(Charsets.UTF_8))
                LogPrinter.printChunked("aaa",
                    "-------------> ${checkVideoResp.videoUrl}  ${checkVideoResp.jobStatusCode}"
                )
                if (checkVideoResp.errorCode != 0) {// 服务错误
                    showErrorDialog()
                    return
                }
                when (checkVideoResp.jobStatusCode) {
                    STATUS_WAITING, STATUS_QUEUED -> {// 等待
                        // After the first poll, which waits for the estimate from the submission,
                        // polling repeats at a fixed 3000 ms.
                        delayQueryJob(3000L, jobId)
                    }
                    STATUS_FAILED -> { //失败
                        showErrorDialog()
                    }
                    STATUS_DONE -> {// 正常获取到数据播放
                        // runCatching on the nullable dialog ignores any failure from dismiss,
                        // because the page is about to leave.
                        mBackDialog.runCatching {
                            this?.dismiss()
                        }
                        // The player used only to check the result is built and driven on the main
                        // thread.
                        GlobalScope.launch(Dispatchers.Main) {
                            val player = SimpleExoPlayer.Builder(
                                BaseApplication.app.applicationContext,
                                DefaultRenderersFactory(BaseApplication.app.applicationContext)
                                    .setEnableDecoderFallback(true)
                            ).build()
                            // This PlayerView only hosts the checking player and is not added to
                            // any layout.
                            val videoView = PlayerView(BaseApplication.app.applicationContext).also {
                                it.player = player
                            }
                            player?.also {
                                // The result is read through the application's cache data source
                                // factory; the !! throws if that factory is null.
                                val mediaItem = MediaItem.fromUri(checkVideoResp.videoUrl)
                                val mediaSource =
                                    ProgressiveMediaSource.Factory(MyApplication.getCacheDataSourceFactory()!!)
                                        .createMediaSource(mediaItem)
                                it.setMediaSource(mediaSource)
                                it.prepare()
                                it.repeatMode = Player.REPEAT_MODE_ONE
                                it.addListener(object : Player.EventListener {
                                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                                        // Reaching READY means the result is buffered. Then this
                                        // check player is released and, unless the user has left,
                                        // the save/share route receives the URL, size, dressInfo
                                        // and position, and the preview player is released.
                                        if (playbackState == Player.STATE_READY) {
                                            it.release()
                                            if (mDestroyed) return
                                            DataReporter.logPlay("s", "", dressInfo.name)
                                            router.push(
                                                "/funny_pic/qmdr_save_share_video",
                                                mapOf(
                                                    "video_url" to checkVideoResp.videoUrl,
                                                    "videoHeight" to checkVideoResp.videoHeight,
                                                    "videoWidth" to checkVideoResp.videoWidth,
                                                    "dressInfo" to dressInfo,
                                                    "position" to position
                                                )
                                            )
                                            mPreVV.player?.release()
                                        }
                                    }
                                })
                            }

                        }
                    }
                }
            }

            // A failed query shows the error dialog unless the fragment is already destroyed;
            // polling ends here.
            override fun onExctionInUI(code: Int, e: String?) {
                super.onExctionInUI(code, e)
                if (mDestroyed) {
                    return
                }
                showErrorDialog()
                LogPrinter.print("-------------------->  onExctionInUI  $code --  $e")
            }

        })
    }

    /**
     * Setting the interval equal to the duration makes the timer a single delay: onTick does
     * nothing, and onFinish starts the query once. For example, a delay of 15000 ms queries once,
     * 15 s later.
     */
    fun delayQueryJob(delayTime: Long, jobId: String) {
        object : CountDownTimer(delayTime, delayTime) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                queryVideoResult(delayTime, jobId)
                cancel()
            }
        }.start()
    }

    /**
     * Closes the back dialog first so the two dialogs do not stack. The error button reports the
     * click, closes the dialog, routes back and releases the preview player. If createDialog
     * returns null, nothing is shown and the page stays open.
     */
    private fun showErrorDialog() {
        mBackDialog.runCatching {
            this?.dismiss()
        }
        DialogUtils.createDialog(requireContext(), R.layout.item_makepic_error)?.let { dialog ->
            dialog.findViewById<Button>(R.id.item_makepic_error_btn).setOnClickListener {
                DataReporter.logAction("c", "", dressInfo.name)// 点击
                dialog.dismiss()
                KueRouter.back()
                mPreVV.player?.release()
            }
            dialog.show()
            DataReporter.logShow("f", "", dressInfo.name)// 弹窗曝光
            DataReporter.logAction("s", "", dressInfo.name)// 弹窗曝光
        }
    }

    /**
     * A variant of the error dialog whose button only closes the dialog and leaves the page in
     * place.
     */
    private fun showDismissableErrorDialog() {
        DialogUtils.createDialog(requireContext(), R.layout.item_makepic_error)?.let {
            it.findViewById<Button>(R.id.item_makepic_error_btn)
                .setOnClickListener(DismissClickListener(it))
            it.show()
        }
    }

    private class DismissClickListener(private val dialog: DialogView) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    /**
     * The "wait" choice reports the click and closes the dialog; any scheduled poll keeps running
     * because nothing here cancels it.
     */
    private class WaitBackClickListener(
        private val dialog: DialogView,
        private val fragment: TakePhotoFragment,
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            DataReporter.logClick("c1", "", fragment.dressInfo.name)// 继续等待
            dialog.dismiss()
        }
    }

    /**
     * The confirm choice reports the click, routes back, releases the preview player and then
     * closes the dialog.
     */
    private class ConfirmBackClickListener(
        private val dialog: DialogView,
        private val fragment: TakePhotoFragment,
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            DataReporter.logClick("c", "", fragment.dressInfo.name)// 确定
            KueRouter.back()
            fragment.mPreVV.player?.release()
            dialog.dismiss()
        }
    }

    /**
     * Paths that contain "jpeg" are encoded with JPEG; others use toBase64's default format.
     * Reading, compressing and Base64 encoding all run synchronously before the request is sent.
     */
    fun submitMakeVideo() {
        val imageData = if (imagePath.contains("jpeg"))
            BitmapHelper.toBase64(
                BitmapDecoder.compress(BitmapHelper.readBitmap(imagePath)), Bitmap.CompressFormat.JPEG
            )
        else
            BitmapHelper.toBase64(BitmapDecoder.compress(BitmapHelper.readBitmap(imagePath)))

        LogPrinter.print("--------------> TakePhtot 提交制作：$dressInfo")
        LogPrinter.print("--------------> imageSata 提交制作：${imageData.length}")
        FaceFusionApi.getInstance().submitJob(
            dressInfo.id, imageData,
            object : HttpResponse() {
                override fun onResponseInUI(response: String?) {
                    LogPrinter.printChunked("aaa", "-----------------> onResponseInUI $response")
                }

                override fun onResponseStreamInUI(response: ByteArray?) {
                    LogPrinter.printChunked(
                        "aaa",
                        "-----------------> onResponseStreamInUI ${response?.toString(Charsets.UTF_8)}"
                    )
                    val submitBean = SubmitResp(response?.toString(Charsets.UTF_8))
                    // A refused submission has no job to poll.
                    if (submitBean.errorCode != 0) return onExctionInUI(submitBean.errorCode, submitBean.errorMessage)
                    // estimatedProcessTime is treated as seconds, so an estimate of 15 delays the
                    // first poll by 15000 ms.
                    val timeDelay =
                        submitBean.estimatedProcessTime.toLong() * 1000
                    val jobId = submitBean.jobId
                    delayQueryJob(timeDelay, jobId)
                    LogPrinter.printChunked(
                        "aaa",
                        "-----------------> submitBean ${submitBean.toInfo().toJson()}"
                    )
                }

                override fun onExctionInUI(code: Int, e: String?) {
                    super.onExctionInUI(code, e)
                    // The error dialog leads back; a failure after onDestroy is ignored.
                    if (!mDestroyed) showErrorDialog()
                }
            })
    }

    /**
     * The cover image shows first, at a height that keeps its aspect ratio across the screen
     * width. The preview video then plays in a loop, and once it is ready the cover fades out and
     * is hidden so the video shows through.
     */
    fun loadPreview(videoResUrl: String, coverImageUrl: String) {
        mPreIv.visibility = View.VISIBLE
        Glide.with(DeviceContext.context).load(coverImageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The !! throws if Glide delivers a null drawable. Multiplying before dividing
                    // keeps integer precision: a 720x1280 cover on a 1080 px wide screen gives
                    // 1280*1080/720 = 1920 px.
                    val wr = resource?.intrinsicWidth!!
                    val hr = resource!!.intrinsicHeight
                    val hw = hr * ScreenUtils.screenWidth / wr
                    mPreIv.layoutParams.height = hw

                    // Returning false lets Glide set the drawable into mPreIv itself.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

            })
            .into(mPreIv)
        // Unlike the result check, the preview player uses the fragment's context and is kept in
        // mPlayer.
        mPlayer =
            SimpleExoPlayer.Builder(
                requireContext(),
                DefaultRenderersFactory(requireContext())
                    .setEnableDecoderFallback(true),
            )
                .build()
        mPreVV.setPlayer(mPlayer)
        mPlayer?.also {
            val mediaItem =
                MediaItem.fromUri(videoResUrl)
            val mediaSource =
                ProgressiveMediaSource.Factory(MyApplication.getCacheDataSourceFactory()!!)
                    .createMediaSource(mediaItem)
            it.setMediaSource(mediaSource)
            it.prepare()
            // Unlike the checking player, this one starts playing as soon as it is prepared.
            it.playWhenReady = true
            it.repeatMode = Player.REPEAT_MODE_ONE
            it.addListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // READY can be reported more than once, for example after rebuffering; each
                    // report starts the 500 ms fade again.
                    if (playbackState == Player.STATE_READY) {
                        val alpha = AlphaAnimation(1F, 0F)
                        alpha.duration = 500
                        alpha.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                // GONE removes the cover from layout so the video underneath shows
                                // fully.
                                mPreIv.visibility = View.GONE
                            }

                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                        })
                        mPreIv.startAnimation(alpha)
                    }
                }
            })
        }
    }


    /**
     * Job status codes matched in queryVideoResult: waiting and queued keep polling, failed shows
     * the error dialog, and done buffers and forwards the result.
     */
    companion object {
        const val STATUS_WAITING = 1
        const val STATUS_QUEUED = 3
        const val STATUS_FAILED = 5
        const val STATUS_DONE = 7
    }
}
