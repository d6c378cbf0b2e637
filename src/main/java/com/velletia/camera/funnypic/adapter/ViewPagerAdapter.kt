/*
 * Pages DressInfo videos in a RecyclerView, with one looping ExoPlayer per attached item. A player
 * is built and prepared when a holder's view is attached and released through that holder's player
 * view when it is detached. Binding only hands the data and this adapter to
 * RecyclerItemNormalHolder. Media is read through the application's shared cache data source
 * factory. PlayerStateListener fades out the cover image and reveals the player view once playback
 * is ready, and playingPositions records the layout positions given a player on attach.
 */
package com.velletia.camera.funnypic.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.recyclerview.widget.RecyclerView
import app.MyApplication
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.velletia.camera.R
import com.velletia.camera.core.data.DressInfo
import com.velletia.camera.funnypic.widget.RecyclerItemNormalHolder

/**
 * 每个 item 显示时创建播放器，移除时释放播放器
 */

class ViewPagerAdapter(private val context: Context,private val data :List<DressInfo> ) : RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>(){


    /**
     * Holds only the most recently inflated view; each onCreateViewHolder call overwrites it.
     */
    private lateinit var view: View

    override fun getItemCount(): Int = data.size

    /**
     * The cast relies on onCreateViewHolder, which only ever creates RecyclerItemNormalHolder.
     */
    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as RecyclerItemNormalHolder
        itemHolder.adapter = this
        val dressInfo = data[position]
        itemHolder.bindData(position,dressInfo)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        view = LayoutInflater.from(context).inflate(R.layout.item_change_clothing, parent, false)
        return RecyclerItemNormalHolder(context, view)
    }

    /**
     * Positions are added in onViewAttachedToWindow and removed in onViewDetachedFromWindow.
     */
    var playingPositions = ArrayList<Int>()

    /*
      将播放器实例赋予holder以便手动控制
     */
    override fun onViewAttachedToWindow(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val playHolder = holder as RecyclerItemNormalHolder

        // Decoder fallback lets the player try another decoder when the preferred one fails to
        // initialise.
        val renderersFactory: DefaultRenderersFactory = DefaultRenderersFactory(context).setEnableDecoderFallback(true)

        var player:SimpleExoPlayer = SimpleExoPlayer.Builder(context,renderersFactory).build()

        // The URL is looked up on every attach, so a page that is detached and attached again gets
        // a fresh player for the same video.
        val mediaItem = MediaItem.fromUri(data[playHolder.layoutPosition].getVideo_url())
        // The !! throws if the application has not provided its cache factory.
        var cacheFactory: CacheDataSource.Factory = MyApplication.getCacheDataSourceFactory()!!
        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(cacheFactory).createMediaSource(mediaItem)
        player.setMediaSource(mediaSource)
        player.prepare()
        player.setRepeatMode(Player.REPEAT_MODE_ONE)
        player.addListener(PlayerStateListener(playHolder))
        playingPositions.add(playHolder.layoutPosition)
        // Detach later finds this player again through the view's player property, which is the
        // only path by which it is released.
        if (playHolder.player != null)
        playHolder.player!!.setPlayer(player)

    }

    /**
     * 将holder 从viewpager detach 时释放播放器
     * @param holder
     */
    override fun onViewDetachedFromWindow(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        val itemHolder = holder as RecyclerItemNormalHolder
        itemHolder.player?.player?.release()
        try {
            playingPositions.remove(itemHolder.layoutPosition)
            itemHolder.player?.player?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A null argument is ignored, so this method cannot clear a listener once one is set.
     */
    fun setChangeListener(changeCltAdapterInterface: ChangeCltAdapterInterface?) {
        if (null != changeCltAdapterInterface)
            changeListener = changeCltAdapterInterface
    }

    private var changeListener: ChangeCltAdapterInterface? = null

    /**
     *为了使item的点击监听事件对外可见
     */
    interface ChangeCltAdapterInterface {
        fun onItemClick(view: View)
        fun onDressSelected(view:View,dressInfo: DressInfo)
    }


    /**
     * 播放就绪后淡出封面图并显示播放器
     */
    class PlayerStateListener(private val holder: RecyclerItemNormalHolder) : Player.EventListener {

        /**
         * Only STATE_READY acts; buffering, idle and ended states leave the views unchanged.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean,  playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    // Fades the cover from opaque to transparent over 500 ms. It becomes GONE only
                    // when the animation ends, so it stays in the layout through the fade while
                    // the player view is shown at once.
                    val alphaAnimation: AlphaAnimation = AlphaAnimation(1f, 0f)
                    alphaAnimation.duration = 500
                    alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(p0: Animation?) {
                        }

                        override fun onAnimationRepeat(p0: Animation?) {
                        }

                        override fun onAnimationEnd(p0: Animation?) {
                            var imageView = holder.imageView
                            if (imageView != null) {
                                imageView.visibility = View.GONE
                            }
                        }

                    })
                    var imageView = holder.imageView
                    if (imageView != null) {
                        imageView.startAnimation(alphaAnimation)
                    }
                    var playerView = holder.playerView
                    if (playerView != null) {
                        playerView.visibility = View.VISIBLE
                    }
                }
                else ->  {

                }
            }
        }

        /**
         * Delegates to the interface default, so playback errors get no handling here.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
        }

    }

}
