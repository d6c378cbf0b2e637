/*
 * Shows a looping preview of the chosen outfit video while the user's photo is sent to a
 * face-fusion service, then polls until the generated video is ready. onFragmentFirstVisible calls
 * initViews, which binds the views, sets the video's first frame as the background, starts the
 * preview and calls submitVideo. A successful submission schedules the first query, and each query
 * reply either schedules another one, shows an error dialog or pushes the save/share route. The
 * ExoPlayer held by preVideoView is shared state that the lifecycle methods pause, resume and
 * release, and isAdded checks drop replies that arrive after the fragment has been detached.
 */
package com.jl.module_camera.funnypic.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.cp.sdk.common.network.HttpResponse
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.jl.module_camera.R
import com.velletia.camera.api.util.BitmapDecoder
import com.velletia.camera.api.util.BitmapHelper
import com.velletia.camera.core.data.DressInfo
import com.velletia.camera.funnypic.LogPrinter
import com.velletia.camera.funnypic.api.FaceFusionApi
import com.velletia.camera.funnypic.entity.CheckVideoResp
import com.velletia.camera.funnypic.entity.SubmitResp
import com.velletia.camera.funnypic.widget.DialogUtils
import com.zm.common.BaseFragment
import com.zm.common.router.KueRouter

import kotlin.jvm.JvmField

class TakePhotoFragment : BaseFragment() {
    /**
     * The code reads id for submission, name for the title and video_url for the preview and
     * background; because it is lateinit, any read before a value is set throws.
     */
    @Autowired
    lateinit var dressInfo: DressInfo
    /**
     * The fragment only forwards this value to the save/share route; it stays -1 when nothing is
     * supplied.
     */
    @Autowired
    @JvmField
    var position: Int = -1
    /**
     * submitVideo reads, compresses and Base64-encodes the photo at this path.
     */
    @Autowired
    lateinit var imagePath: String
    private lateinit var makeVideoLayout: LinearLayout
    private lateinit var preVideoView: PlayerView
    private lateinit var preImageView: ImageView
    private lateinit var backImageView: ImageView
    private lateinit var contentTextView: TextView
    private var gson: Gson? = null

    /**
     * The views are looked up through the activity rather than the fragment's own view, so the
     * inflated layout must already be attached when this runs.
     */
    private fun initViews() {
        gson = Gson()
        preVideoView = requireActivity().findViewById(R.id.fragment_make_video_pre_vv)
        preImageView = requireActivity().findViewById(R.id.fragment_make_video_pre_iv)
        contentTextView = requireActivity().findViewById(R.id.fragment_mv_content_tv)
        makeVideoLayout = requireActivity().findViewById(R.id.fragment_make_video_ll)
        backImageView = requireActivity().findViewById(R.id.fragment_mv_back_iv)
        backImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                LogPrinter.printChunked("aaa", "-----------> back click !")
                // Confirm goes back to the clothing screen and releases the preview player. Wait
                // only closes the dialog, so the preview and any pending poll keep running.
                val dialog = DialogUtils.createDialog(requireContext(),R.layout.dialog_take_photo_back)
                dialog.findViewById<Button>(R.id.dialog_take_photo_back_confirm_btn).setOnClickListener { v ->
                    KueRouter.forward("/funny_pic/change_clothing")
                    preVideoView.player?.release()
                    dialog.dismiss()
                }
                dialog.findViewById<Button>(R.id.dialog_take_photo_back_wait_btn).setOnClickListener { v ->
                    dialog.dismiss() }
                dialog.show()
            }
        })
        contentTextView.text = dressInfo.name
        // frameOf(0L) asks Glide for a still frame at time zero of the video, so the layout
        // background becomes the opening frame of the outfit video.
        val options = RequestOptions.frameOf(0L).centerCrop()
        Glide.with(requireActivity()).applyDefaultRequestOptions(options).load(dressInfo.video_url).into(object :
            CustomTarget<Drawable>() {
            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                // The background is replaced whenever the load finishes. onLoadCleared does
                // nothing, so the drawable stays set after the request is cleared.
                makeVideoLayout.background = resource
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
        // Submission starts right away and does not wait for the preview to load or play.
        playPreview(dressInfo.video_url)
        submitVideo()
    }

    private fun showErrorDialog() {
        val dialog = DialogUtils.createDialog(requireContext(),R.layout.item_makepic_error)
        dialog.findViewById<Button>(R.id.item_makepic_error_btn)
            .setOnClickListener { v -> dialog.dismiss() }
        dialog.show()
    }

    /**
     * 在 delayTime 毫秒后查询一次结果
     */
    fun scheduleQuery(delayTime: Long, jobId: String) {
        // The tick interval equals the total duration, so the timer acts as a one-shot delay:
        // scheduleQuery(3000, id) runs exactly one query about 3 s later.
        object : CountDownTimer(delayTime, delayTime) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                //公开方法查询结果; polling ends once the screen has been left
                if (isAdded) queryVideoResult(delayTime, jobId)
                cancel()
            }
        }.start()
    }
    fun playPreview(url: String) {
        // The new player is attached to the view, and onPause, onResume, onDestroyView and the
        // back dialog all reach it through preVideoView.player.
        preVideoView.player = SimpleExoPlayer.Builder(requireContext()).build()
        // The preview repeats until playback is stopped.
        preVideoView.player!!.apply { setMediaItem(MediaItem.fromUri(url)); repeatMode = Player.REPEAT_MODE_ONE; prepare(); play() }
        // The still frame covers the player until video is actually drawn.
        preImageView.visibility = View.VISIBLE
        Glide.with(requireContext()).applyDefaultRequestOptions(RequestOptions.frameOf(0L).centerCrop()).load(url).into(preImageView)

        preVideoView.player!!.addListener(object : Player.Listener {
            // Only the first rendered frame hides the placeholder frame.
            override fun onRenderedFirstFrame() {
                preImageView.visibility = View.GONE
            }

            // After an error, playback stops. If no frame was ever rendered, the placeholder image
            // stays visible.
            override fun onPlayerError(error: ExoPlaybackException) {
                preVideoView.player?.stop()
            }
        })
    }

    /**
     * Each reply picks the next step: poll again, show an error dialog or navigate on. Polling
     * therefore continues only through the callbacks below.
     */
    fun queryVideoResult(delayTime: Long, jobId: String) {
        LogPrinter.print("--------------> TakePhtot 查询结果job_id：" + jobId)
        FaceFusionApi.getInstance().queryJob(jobId, object : HttpResponse() {
            override fun onExctionInUI(errCode: Int, msg: String?) {
                super.onExctionInUI(errCode, msg)
                // A reply that arrives after the screen was left is dropped.
                if (!isAdded) return
                // On a transport failure, the dialog's button sends the user back to the clothing
                // screen instead of leaving them here.
                val dialog = DialogUtils.createDialog(requireContext(),R.layout.item_makepic_error)
                dialog.findViewById<Button>(R.id.item_makepic_error_btn)
                    .setOnClickListener {
                        KueRouter.forward("/funny_pic/change_clothing")
                        dialog.dismiss() }
                dialog.show()
                LogPrinter.print("-------------------->  onExctionInUI  $errCode --  $msg")
            }

            override fun onResponseStreamInUI(data: ByteArray?) {
                if (!isAdded) return
                LogPrinter.printChunked("aaa","---------------> queryVideoResult1 " + data?.let { String(it) })
                // The raw body is parsed as text; a null body is passed on as a null string.
                val resp = CheckVideoResp(data?.let { String(it) })
                LogPrinter.printChunked("aaa","-------------> " + resp.videoUrl + "  " + resp.jobStatusCode)
                // An errorCode of 0 means the query was accepted, and jobStatusCode then gives the
                // job's state. Any other errorCode shows the dialog that leads back to the
                // clothing screen.
                if (resp.errorCode == 0) {
                    // A status outside the four constants matches the empty else branch, which
                    // ends polling without any message.
                    when (resp.jobStatusCode) {
                        // Pending (1) and processing (3) both re-poll at a fixed 3000 ms, whatever
                        // the first delay was. Polling ends only on another status, an error or
                        // detachment.
                        STATUS_PENDING -> {
                            //再次查询
                            scheduleQuery(3000, jobId)
                        }
                        STATUS_PROCESSING -> {
                            //再次查询
                            scheduleQuery(3000, jobId)
                        }
                        // A failed job shows a dialog that only closes itself, so the user stays
                        // on this screen.
                        STATUS_FAILED -> {
                            val dialog = DialogUtils.createDialog(requireContext(),R.layout.item_makepic_error)
                            dialog.findViewById<Button>(R.id.item_makepic_error_btn)
                                .setOnClickListener { v -> dialog.dismiss() }
                            dialog.show()
                        }
                        STATUS_COMPLETED -> {
                            // The completed video URL travels with the outfit and position. The
                            // preview player is released because the screen is moving on.
                            val map = mapOf<String, Any>("video_url" to resp.videoUrl,
                                            "dressInfo" to dressInfo,
                                            "position" to position )
                            router.push("/funny_pic/qmdr_save_share_video", map)
                            preVideoView.player?.release()
                        }
                        else -> {
                        }
                    }
                } else {
                    val dialog = DialogUtils.createDialog(requireActivity(),R.layout.item_makepic_error)
                    dialog.findViewById<Button>(R.id.item_makepic_error_btn)
                        .setOnClickListener { v ->
                            KueRouter.forward("/funny_pic/change_clothing")
                            dialog.dismiss()}
                    dialog.show()
                }
            }
        })
    }

    /**
     * 提交视频
     */
    fun submitVideo() {
        // Reading, compressing and encoding all happen on the calling thread before the request is
        // sent.
        val imageBase64 = BitmapHelper.toBase64(BitmapDecoder.compress(BitmapHelper.readBitmap(imagePath)))
        LogPrinter.print("--------------> TakePhtot 提交制作：$dressInfo")
        FaceFusionApi.getInstance().submitJob(dressInfo.id, imageBase64, object : HttpResponse() {
            override fun onResponseInUI(data: String?) {
                LogPrinter.printChunked("aaa","-----------------> onResponseInUI " + data)
            }

            override fun onResponseStreamInUI(data: ByteArray?) {
                LogPrinter.printChunked("aaa", "-----------------> onResponseStreamInUI " + data?.let { String(it) })
                // The reply gives an estimated processing time in seconds, which is scaled to
                // milliseconds for the first poll: an estimate of 20 becomes 20000, so the first
                // query runs about 20 s after submission.
                val submitBean = SubmitResp(data?.let { String(it) })
                // A refused submission has no job to poll.
                if (submitBean.errorCode != 0) return onExctionInUI(submitBean.errorCode, submitBean.errorMessage)

                //开启轮询
                scheduleQuery(submitBean.estimatedProcessTime.toLong() * 1000,
                    submitBean.jobId)
                LogPrinter.printChunked("aaa","-----------------> submitBean " + submitBean.toInfo().toJson())
            }

            // A submission failure shows an error dialog that only closes, unlike query errors,
            // which lead back to the clothing screen.
            override fun onExctionInUI(errCode: Int, msg: String?) {
                super.onExctionInUI(errCode, msg)
                if (isAdded) showErrorDialog()
            }
        })
    }
    /**
     * The system back action skips the confirm dialog used by the back icon: it forwards straight
     * to the clothing screen and returns true so the event counts as handled.
     */
    override fun onBackPressed(): Boolean {
        router.forward("/funny_pic/change_clothing")
        return true
    }
    override fun onCreateView(inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_make_video, container, false)
    }
    /**
     * The player is released when the view goes away. Later network replies are ignored through
     * their isAdded checks.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        preVideoView.player?.release()
    }
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initViews()
        LogPrinter.print("--------------> 视频地址" + dressInfo.video_url)
    }
    /**
     * The safe call does nothing before initViews has created a player.
     */
    override fun onPause() {
        super.onPause()
        preVideoView.player?.pause()
    }
    /**
     * Playback resumes together with the fragment, so the preview only runs while the screen is in
     * the foreground.
     */
    override fun onResume() {
        super.onResume()
        preVideoView.player?.play()
    }

    /**
     * These values are compared with jobStatusCode in queryVideoResult; only these four codes are
     * acted on.
     */
    companion object {
        const val STATUS_PENDING = 1           //待处理
        const val STATUS_PROCESSING = 3        //处理中
        const val STATUS_FAILED = 5            //生成失败
        const val STATUS_COMPLETED = 7         //生成成功
    }
}
