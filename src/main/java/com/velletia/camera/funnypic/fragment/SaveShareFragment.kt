/*
 * Shows a finished video, lets the user save it to the album or share it, and asks before leaving.
 * The router fills videoUrl and dinfo before the fragment is used. initViews, run from
 * onViewCreated, builds the ExoPlayer, binds it to playerView and wires the buttons. onPause,
 * onResume and onDestroyView then pause, play and release it through playerView.player, so
 * initViews must run before any of them. Every user action is reported through DataReporter,
 * labelled with dinfo.name.
 */
package com.velletia.camera.funnypic.fragment

import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.VideoView
import app.MyApplication
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.wao.common.BaseApplication
import com.wao.common.BaseFragment
import com.velletia.camera.CameraMainFragment
import com.velletia.camera.R
import com.velletia.camera.component.ProgressDialog
import com.velletia.camera.core.data.DressInfo
import com.velletia.camera.funnypic.LogPrinter
import com.velletia.camera.funnypic.widget.DialogUtils
import com.zm.module.share.ShareUntil
import com.zm.myapplication.saveFile.AlbumSaver
import com.zm.myapplication.saveFile.DownloadListener
import com.zm.myapplication.saveFile.FileDownloader
import datareport.DataReporter
import java.io.File

@Route(path = "/funny_pic/qmdr_save_share_video")
class SaveShareFragment : BaseFragment() {
    /**
     * Being lateinit, this throws if read before the router injects it. It is used as the playback
     * source, the download source and the share target.
     */
    @Autowired(name = "video_url")
    lateinit var videoUrl: String

    /**
     * Only its name is read, as the label on every report.
     */
    @Autowired(name = "dressInfo")
    lateinit var dinfo: DressInfo

    /**
     * Built in initViews. Lifecycle callbacks reach it through playerView.player, not through this
     * field.
     */
    var player: SimpleExoPlayer? = null
    private lateinit var playerView: PlayerView

    @JvmField
    @Autowired
    var videoWidth: Int = -1

    @JvmField
    @Autowired
    var videoHeight: Int = -1

    @JvmField
    @Autowired
    var position: Int = -1

    @Suppress("MagicNumber")
    private fun fitVideoAspect(videoView: VideoView, videoWidth: Int, videoHeight: Int) {
        // Sets the view height so the view matches the video's aspect ratio at the current width.
        // For example, a 720×1280 video gives wh ≈ 1.778, so a 1080-pixel-wide view becomes 1920
        // tall. runCatching swallows any exception, such as null layoutParams.
        runCatching {
            val wh = videoHeight.toFloat() / videoWidth
            val viewWidth = videoView.width
            val adjustedHeight = (viewWidth * wh).toInt()
            val layoutParams = videoView.layoutParams
            layoutParams.height = adjustedHeight
            videoView.layoutParams = layoutParams
        }
    }

    /**
     * Downloads videoUrl to a local file behind a progress dialog, then copies that file into the
     * album. The copy happens whether or not the page is still shown.
     */
    private fun saveVideo() {
        val progressDialog = ProgressDialog.Builder(requireContext()).run {
            setMessage("保存中...")
            create()
        }.apply {
            show()
        }

        FileDownloader.download(
            requireContext(),
            videoUrl,
            object : DownloadListener {
                override fun onRunning() {
                    LogPrinter.print("-----------------> onDownload ")
                }

                // The dismiss is wrapped so an exception from the dialog cannot end the failure
                // callback.
                override fun onFailed(error: Throwable) {
                    LogPrinter.print("-----------------> onFailed ${error.message}")
                    toast(error.message)
                    runCatching {
                        progressDialog.dismiss()
                    }
                }

                override fun onPrepare() {
                    LogPrinter.print("-----------------> onPrepare ")
                }

                override fun onSuccess(file: String) {
                    runCatching {
                        progressDialog.dismiss()
                    }
                    LogPrinter.print("-----------------> onSuccess file path: $file")
                    // Once the page is left before the download finishes, only the album copy is
                    // made, with the app's context.
                    if (!isAdded) return AlbumSaver.saveToAlbum(BaseApplication.app, File(file))
                    // Reached only when isAdded is true, so requireActivity and requireContext
                    // cannot throw here.
                    val dialog =
                        DialogUtils.createDialog(requireActivity(), R.layout.dialog_save_success_tips)
                    dialog.findViewById<Button>(R.id.dialog_save_success_confirm_btn)
                        .setOnClickListener {
                            // The event codes c1 (confirm), c2 (wait) and s (shown) are the same
                            // ones onBackPressed uses for its dialog.
                            DataReporter.reportSuccessDialog("c1", "", dinfo.name)
                            router.forward("/funny_pic/change_clothing")
                            dialog.dismiss()
                        }
                    dialog.findViewById<Button>(R.id.dialog_save_success_wait_btn)
                        .setOnClickListener {
                            DataReporter.reportSuccessDialog("c2", "", dinfo.name)
                            router.forward("/funny_pic/qmdr_dress")
                            // Unlike the confirm button, this path also switches the main screen
                            // to its first tab after routing.
                            CameraMainFragment.selectFirstTab()
                            dialog.dismiss()
                        }
                    dialog.show()
                    DataReporter.reportSuccessDialog("s", "", dinfo.name)
                    // Runs after the dialog is shown, so the dialog does not wait for the album
                    // copy.
                    AlbumSaver.saveToAlbum(requireContext(), File(file))
                }
            }
        )
    }

    @Suppress("MagicNumber")
    private fun initViews() {
        // Views are looked up in the activity's view tree, so the inflated layout must already be
        // reachable from the activity.
        playerView = requireActivity().findViewById(R.id.fragment_mv_success_vv)
        val backIv = requireActivity().findViewById<ImageView>(R.id.fragment_mv_success_back_iv)
        val saveBtn = requireActivity().findViewById<Button>(R.id.fragment_mv_success_save_btn)
        val shareBtn = requireActivity().findViewById<Button>(R.id.fragment_mv_success_share_btn)
        // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
        // initialize.
        player = SimpleExoPlayer.Builder(
            requireContext(),
            DefaultRenderersFactory(requireContext()).setEnableDecoderFallback(true)
        ).build()
        playerView.setPlayer(player)
        player?.let { exoPlayer ->
            val mediaItem = MediaItem.fromUri(videoUrl)
            // The !! throws if the application has no cache data source factory, before playback
            // starts.
            val mediaSource = ProgressiveMediaSource.Factory(MyApplication.getCacheDataSourceFactory()!!)
                .createMediaSource(mediaItem)
            exoPlayer.setMediaSource(mediaSource)
            exoPlayer.prepare()
            exoPlayer.setPlayWhenReady(true)
            // Loops the single item until the player is paused or released.
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE)
            exoPlayer.addListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
            })
        }
        LogPrinter.print("---------------->SaveShareFragment url $videoUrl ")
        backIv.setOnClickListener {
            onBackPressed()
        }
        // Each tap reports c_s and starts a new download with its own progress dialog. Taps are
        // not merged.
        saveBtn.setOnClickListener {
            LogPrinter.print("--------------> saveBtn")
            DataReporter.reportEvent("c_s", "", dinfo.name)
            saveVideo()
        }
        shareBtn.setOnClickListener {
            LogPrinter.print("--------------> shareBtn 微信分享 ！")
            // Shares the remote URL, not a downloaded file, so sharing needs no prior save.
            ShareUntil.shareVideoToWx(videoUrl, "", "")
        }
    }

    /**
     * Plays url in a VideoView with a poster. Glide loads frame 0 into iv, which covers the view
     * until MEDIA_INFO_VIDEO_RENDERING_START hides it. Returning true marks the info event
     * handled.
     */
    fun playVideo(videoView: VideoView, iv: ImageView, url: String) {
        videoView.setVideoPath(url)
        videoView.start()
        iv.visibility = View.VISIBLE
        Glide.with(requireContext())
            .applyDefaultRequestOptions(RequestOptions.frameOf(0)
                .centerCrop())
            .load(url)
            .into(iv)
        videoView.setOnPreparedListener { mp ->
            mp.setOnInfoListener { mp, what, extra ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    iv.visibility = View.GONE
                }
                true
            }
            mp.isLooping = true
        }

        // Returning true marks the error handled, so VideoView shows no error dialog. The poster
        // stays visible because playback stops.
        videoView.setOnErrorListener { mp, what, extra ->
            videoView.stopPlayback()
            true
        }
    }

    /**
     * Puts frame 0 of videoUrl as the view's background and loops the video. Playback only happens
     * if the view already has a player. This path uses setMediaItem, so it does not go through the
     * cache source that initViews uses.
     */
    fun setupPlayer(playerView: PlayerView) {
        Glide.with(requireActivity())
            .applyDefaultRequestOptions(RequestOptions.frameOf(0)
                .centerCrop())
            .load(videoUrl)
            .into(object : CustomTarget<Drawable>() {

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    playerView.setBackground(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        playerView.player?.let { exoPlayer ->
            exoPlayer.setMediaItem(MediaItem.fromUri(videoUrl))
            exoPlayer.prepare()
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL)
            exoPlayer.addListener(object : Player.EventListener {
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called here because the layout from onCreateView exists by this point.
        initViews()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_make_video_success, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the decoders and network resources. The player field still refers to the
        // released instance afterwards.
        playerView.player?.release()
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume. With playWhenReady already true from initViews, the first onResume
        // only repeats that request.
        playerView.player?.pause()
    }

    override fun onResume() {
        super.onResume()
        playerView.player?.play()
    }

    /**
     * Always returns true, so back is consumed. The page leaves only through the confirm button,
     * which routes to change_clothing; wait just closes the dialog.
     */
    override fun onBackPressed(): Boolean {
        DataReporter.reportEvent("c_b", "", dinfo.name)
        LogPrinter.print("----------------> backIv 返回 ！")
        val dialog = DialogUtils.createDialog(requireActivity(), R.layout.dialog_save_back_tips)
        dialog.findViewById<Button>(R.id.dialog_save_tips_back_confirm_btn).setOnClickListener {
            DataReporter.reportBackDialog("c1", "", dinfo.name)
            router.forward("/funny_pic/change_clothing")
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.dialog_sava_back_wait_btn).setOnClickListener {
            DataReporter.reportBackDialog("c2", "", dinfo.name)
            dialog.dismiss()
        }
        dialog.show()
        DataReporter.reportBackDialog("s", "", dinfo.name)
        return true
    }

    /**
     * Reports the page view once, on first visibility, rather than on every resume.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        DataReporter.reportEvent("s", "", dinfo.name)
    }
}
