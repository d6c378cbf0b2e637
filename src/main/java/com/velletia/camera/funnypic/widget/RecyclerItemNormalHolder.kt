/*
 * Holds the views of one list item: the two-argument constructor finds the back button,
 * PlayerView, caption and cover image inside the item view, and wires the back button to
 * KueRouter.back(). bindData then writes the entry's name into the caption and loads its
 * cover_image_url into the image view with Glide, keeping the image visible and the player hidden.
 * Use the two-argument constructor before bindData, because bindData needs the context and image
 * view that it sets.
 */
package com.velletia.camera.funnypic.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.google.android.exoplayer2.ui.PlayerView
import com.velletia.camera.R
import com.velletia.camera.core.data.DressInfo
import com.wao.common.router.KueRouter

class RecyclerItemNormalHolder : RecyclerItemBaseHolder {
    val tag = "RecyclerItemNormalHolder"
    protected var context: Context? = null
    var playerView: PlayerView? = null
    var backView: ImageView? = null
    var contentView: TextView? = null

    var imageView: ImageView? = null

    /**
     * Read-only alias that returns the same object as playerView.
     */
    val player: PlayerView?
        get() = playerView

    constructor(itemView: View) : super(itemView)

    constructor(context: Context, v: View) : this(v) {
        this.context = context
        backView = v.findViewById(R.id.item_change_clothing_back)
        backView?.setOnClickListener { KueRouter.back() }
        playerView = v.findViewById(R.id.vv_change_clothing)
        contentView = v.findViewById(R.id.item_change_clothing_content)
        imageView = v.findViewById(R.id.item_vv_change_clothing_iv)
        imageView?.visibility = View.VISIBLE
        playerView?.visibility = View.INVISIBLE
    }

    fun bindData(position: Int, dressInfo: DressInfo) {
        // The row's position becomes the item view's id, so each bound row gets an id equal to its
        // position.
        itemView.setId(position)

        Log.e("---------->", "------------>position2=$position, name=${dressInfo.name}")
        contentView?.text = dressInfo.name

        // Visibility is set again on every bind because holders are reused and an earlier bind may
        // have changed it.
        imageView?.visibility = View.VISIBLE
        playerView?.visibility = View.INVISIBLE
        // Both !! assertions throw if the one-argument constructor was used, since context and
        // imageView then stay null.
        val requestManager = Glide.with(context!!)
        var requestBuilder: RequestBuilder<Drawable>
        requestBuilder = requestManager.load(dressInfo.cover_image_url)
        requestBuilder.into(imageView!!)

    }

}
