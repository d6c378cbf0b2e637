/*
 * Shows each DressInfo as a page with a looping video and a start button. Holders are inflated
 * from one layout and filled by RecyclerItemNormalHolder. The video player is built when a holder
 * is attached to the window, not at bind time, and released when the holder is detached, so only
 * attached pages hold a live player. When a player reaches the ready state, the cover image fades
 * out and the player view is shown. Button taps and each newly inflated page view go to the
 * ChangeCltListener registered with setChangeCltListener.
 */
package com.jl.module_camera.funnypic.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.MyApplication
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.jl.module_camera.R
import com.velletia.camera.core.data.DressInfo
import com.velletia.camera.funnypic.widget.RecyclerItemNormalHolder

class ViewPagerAdapter(private val context: Context, data: List<DressInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Fixed at construction; the adapter has no method that replaces it.
     */
    private var dataList: List<DressInfo> = data
    /**
     * Keeps only the most recently inflated page view, because each onCreateViewHolder call
     * overwrites it.
     */
    private lateinit var view : View;

    /**
     * 用来记录每个播放器的PlayerView的播放时候的position
     */
    var playedPositions : ArrayList<Int> = ArrayList();
    /**
     * 改变点击按钮监听
     */
    private lateinit var mChangeCltAdapterInterface : ChangeCltListener

    override fun getItemCount(): Int {
        return dataList?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast has no check, so every holder must be the RecyclerItemNormalHolder made in
        // onCreateViewHolder.
        val holder = holder as RecyclerItemNormalHolder
        holder.adapter = this
        // The holder fills its own views. The button handler is attached right after this so that
        // it captures this position's DressInfo.
        holder.bindData(position, dataList?.get(position)!!);
        //绑定换装事件
        bindBeginMakeClick(holder.itemView, dataList[position]);
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_change_clothing, parent, false)
        this.view = view;
        val recyclerItemNormalHolder = RecyclerItemNormalHolder(context, this.view)
        if (mChangeCltAdapterInterface != null) {
            // Runs once per created holder, before any data is bound to it.
            mChangeCltAdapterInterface.onViewInflated(this.view);
        }

        return recyclerItemNormalHolder
    }

    /**
     * 添加点击事件
     */
    private fun bindBeginMakeClick(view : View, dressInfo: DressInfo){
        // The button is looked up and its listener replaced on every bind, so a recycled page
        // reports the DressInfo it was last bound to.
        val clickView = view.findViewById<Button>(R.id.item_begin_make)
        clickView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (mChangeCltAdapterInterface != null) {
                    // Passes the whole page view, not the button, together with the bound item.
                    mChangeCltAdapterInterface.onItemBeginMake(view, dressInfo);
                }
            }
        })
    }

    fun setChangeCltListener(changeCltAdapterInterface: ChangeCltListener?){
        // A null argument leaves the current listener in place.
        if(changeCltAdapterInterface != null){
            mChangeCltAdapterInterface = changeCltAdapterInterface;
        }
    }

    /**
     * ChangeCltAdapter 接口
     */
    interface ChangeCltListener{
        /**
         * Receives each newly inflated page view before it is bound.
         */
        fun onViewInflated(itemView : View)
        fun onItemBeginMake(view: View, item: DressInfo)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val holder = holder as RecyclerItemNormalHolder;
        // The layout position picks the video: the page at position 3 plays dataList[3].video_url.
        val positon: Int = holder.getLayoutPosition()
        //配置播放器
        val renderFactory = DefaultRenderersFactory(context).setEnableDecoderFallback(true);
        // A new player is built on every attach. Decoder fallback lets playback try a
        // lower-priority decoder if the first one fails to initialize.
        val player = SimpleExoPlayer.Builder(context, renderFactory).build();
        val mediaItem = MediaItem.fromUri(dataList[positon].video_url)
        //使用缓存的方式，播放列表
        val dataSourceFactory = MyApplication.cacheDataSourceFactory!!;
        // Reads through the application's cache data source factory, so a page shown again can
        // reuse bytes already downloaded. The !! above throws if that factory is null.
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        player.setMediaSource(videoSource)
        // 准备就绪
        player.prepare()
        // Loops the single video without end.
        player.setRepeatMode(Player.REPEAT_MODE_ONE)
        // 监听器添加到播放器中
        player.addListener(CoverFadeListener(holder));
        //绑定播放器
        playedPositions.add(holder.getLayoutPosition());
        // The position was recorded just above, and onViewDetachedFromWindow removes it again.
        // Setting the player here makes the holder's PlayerView render it.
        val playerView = holder.playerView;
        playerView?.player = player;
    }

    /**
     * Reacts only to STATE_READY; other states and errors are left to default handling.
     */
    class CoverFadeListener(val holder : RecyclerItemNormalHolder) : Player.EventListener{
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // This callback fires on each state or play-when-ready change, so it can run more than
            // once while the state is READY, and each run starts the fade again.
            if (playbackState == Player.STATE_READY) {
                // 创建动画实例，设置动画时长和透明度变化方式  从头
                val alphaAnimation = AlphaAnimation(1f, 0f)
                alphaAnimation.duration = 500L //动画时长
                alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    // Without this, the cover would snap back to full opacity when the animation
                    // ends, because fill-after is not set.
                    override fun onAnimationEnd(animation: Animation?) {
                        // 在动画结束后隐藏 ImageView
                        holder.imageView?.visibility = View.GONE;
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })

                // 对封面 ImageView 执行一次性透明渐变动画
                holder.imageView?.startAnimation(alphaAnimation)
                //设置（播放器）显示出来
                holder.playerView?.visibility = View.VISIBLE;
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // Only forwards to the default, so a player error does not hide the cover here.
            super.onPlayerError(error)
        }

    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        val holder = holder as RecyclerItemNormalHolder;
        val playerView = holder.playerView;
        // Frees the player that was created for this holder at attach time.
        playerView?.player?.release();
        try {
            // On ArrayList<Int>, remove with an Int argument removes the first element equal to
            // that value, not the element at that index. For example, removing 3 from [5, 3]
            // leaves [5].
            playedPositions.remove(holder.getLayoutPosition())
        }catch (e : Exception){
            e.printStackTrace();
        }
    }
}
