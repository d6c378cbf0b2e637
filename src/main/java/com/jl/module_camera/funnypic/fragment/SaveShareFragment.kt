/*
 * Shows a finished video looping in an ExoPlayer, with its first frame as the PlayerView
 * background, and offers back, save and share actions. initViews runs on first visibility, builds
 * the player and wires the buttons. The pause, resume and destroy overrides then drive that
 * player. initViews reads the @Autowired fields video_url and dressInfo, so they must be set by
 * then. Saving downloads video_url and copies the file to the album. If the fragment is still
 * added, a dialog then picks the next route.
 */
package com.jl.module_camera.funnypic.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.jl.module_camera.R
import com.velletia.camera.core.data.DressInfo
import com.velletia.camera.funnypic.LogPrinter
import com.velletia.camera.funnypic.widget.DialogUtils
import com.wao.common.BaseApplication
import com.zm.common.BaseFragment
import com.zm.module.share.ShareUntil
import com.zm.myapplication.saveFile.DownloadListener
import com.zm.myapplication.saveFile.AlbumSaver
import com.zm.myapplication.saveFile.FileDownloader
import java.io.File

class SaveShareFragment : BaseFragment() {


    @JvmField
    @Autowired
    var position = -1

    /**
     * Remote video address used for the player source, the cover frame, the download and the share
     * call.
     */
    @Autowired
    lateinit var video_url: String
    /**
     * Only its name is read, as the caption text.
     */
    @Autowired
    lateinit var dressInfo: DressInfo


    /**
     * Set only by initViews. The lifecycle overrides that read it therefore depend on first
     * visibility having happened.
     */
    private lateinit var videoView: PlayerView

    /**
     * The safe call makes this a no-op when no player is attached.
     */
    override fun onPause() {
        super.onPause()
        videoView.player?.pause()
    }

    override fun onResume() {
        super.onResume()
        videoView.player?.play()
    }

    /**
     * Releases the player built in initViews. The view still holds a reference to it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        videoView.player?.release()
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initViews()
    }

    /**
     * Back always goes to the change_clothing route, the same target as the back dialog's confirm
     * button.
     */
    override fun onBackPressed(): Boolean {
        router.forward("/funny_pic/change_clothing")
        return true
    }


    private fun initViews() {
        // Views are looked up in the activity's hierarchy, so this fragment's inflated layout must
        // already be attached.
        val vv = requireActivity().findViewById<PlayerView>(R.id.fragment_mv_success_vv)
        videoView = vv
        val back = requireActivity().findViewById<ImageView>(R.id.fragment_mv_success_back_iv)
        val save = requireActivity().findViewById<Button>(R.id.fragment_mv_success_save_btn)
        val share = requireActivity().findViewById<Button>(R.id.fragment_mv_success_share_btn)
        val tvv = requireActivity().findViewById<TextView>(R.id.fragment_mv_success_content_tv)
        val iv = requireActivity().findViewById<ImageView>(R.id.fragment_mv_success_iv)

        tvv.text = dressInfo.name
        // The player must exist before preparePlayer, whose player?.apply block is skipped when
        // the player is null.
        vv.player = SimpleExoPlayer.Builder(requireContext()).build()
        preparePlayer(vv)

        LogPrinter.print("---------------->SaveShareFragment url $video_url ")

        // Back asks for confirmation: confirm routes to change_clothing, and wait only closes the
        // dialog.
        back.setOnClickListener {
            LogPrinter.print("----------------> backIv 返回 ！")
            val dialog = DialogUtils.createDialog(requireActivity(), R.layout.dialog_save_back_tips)
            dialog.findViewById<Button>(R.id.dialog_save_tips_back_confirm_btn).setOnClickListener {
                router.forward("/funny_pic/change_clothing")
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.dialog_sava_back_wait_btn).setOnClickListener(
                DismissClickListener(dialog)
            )
            dialog.show()
        }

        save.setOnClickListener {
            LogPrinter.print("--------------> saveBtn")
            saveVideo()
        }

        // Shares the remote URL, not a downloaded file, with two empty extra arguments.
        share.setOnClickListener {
            LogPrinter.print("--------------> shareBtn 微信分享 ！")


            ShareUntil.shareVideoToWx(
                video_url,"",""
            )
        }
    }

    private fun saveVideo() {
        // Apart from onSuccess and onFailed (a toast), each callback only logs.
        FileDownloader.download(requireContext(), video_url, object : DownloadListener {

            override fun onRunning() {
                LogPrinter.print("-----------------> onDownload ")
            }

            override fun onFailed(e: Throwable) {
                LogPrinter.print("-----------------> onFailed ${e.message}")
                toast(e.message)
            }

            override fun onPrepare() {
                LogPrinter.print("-----------------> onPrepare ")
            }

            // Confirm goes to change_clothing and wait goes to qmdr_dress. The file is handed to
            // AlbumSaver after the dialog is shown.
            override fun onSuccess(filePath: String) {
                LogPrinter.print("-----------------> onSuccess file path: $filePath")
                // Once the page is left before the download finishes, only the album copy is made.
                if (!isAdded) return AlbumSaver.saveToAlbum(BaseApplication.app, File(filePath))
                val dialog = DialogUtils.createDialog(requireActivity(), R.layout.dialog_save_success_tips)
                dialog.findViewById<Button>(R.id.dialog_save_success_confirm_btn).apply {
                    setOnClickListener {
                        router.forward("/funny_pic/change_clothing")
                        dialog.dismiss()
                    }
                }
                dialog.findViewById<Button>(R.id.dialog_save_success_wait_btn).apply {
                    setOnClickListener {
                        router.forward("/funny_pic/qmdr_dress")
                        dialog.dismiss()
                    }
                }
                dialog.show()
                AlbumSaver.saveToAlbum(requireContext(), File(filePath))
            }
        })
    }

    /**
     * Plays a URL in a plain VideoView. The first frame stays visible as a cover until rendering
     * starts, looping is enabled on prepare, and errors stop playback.
     */
    fun playVideo(videoView: VideoView, coverIv: ImageView, videoUrl: String) {
        videoView.setVideoPath(videoUrl)
        videoView.start()
        coverIv.visibility = View.VISIBLE
        // frameOf(0) takes the frame at time zero, so the cover matches the video's first image.
        val r = RequestOptions.frameOf(0).centerCrop()
        Glide.with(requireContext()).applyDefaultRequestOptions(r).load(videoUrl)
            .into(coverIv)

        videoView.setOnPreparedListener(LoopingPreparedListener(coverIv))

        videoView.setOnErrorListener(VideoErrorListener(videoView))
    }

    /**
     * Loads the video's first frame as the view background, then sets the media item, prepares it
     * and loops it. Starting playback is left to play() in onResume.
     */
    fun preparePlayer(playerView: PlayerView) {
        val r = RequestOptions.frameOf(0).centerCrop()
        Glide.with(requireActivity()).applyDefaultRequestOptions(r).load(video_url)
            .into(PlayerBackgroundTarget(playerView = playerView))
        playerView.player?.apply {
            setMediaItem(MediaItem.fromUri(video_url))
            prepare()
            repeatMode = Player.REPEAT_MODE_ALL
            addListener(PlayerEventListener())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_make_video_success, container, false)
    }
}
