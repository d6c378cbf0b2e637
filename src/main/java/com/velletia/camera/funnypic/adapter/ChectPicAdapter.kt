/*
 * Binds a two-type list of AddPicEntity rows: type 1 rows get a click handler on their header
 * image, and type 2 rows show the entity's image and toggle an overlay frame by its status. Header
 * clicks and bound checked rows are reported to DataReporter with the adapter's name. Header
 * clicks also go to the listener given through setListener.
 */
package com.velletia.camera.funnypic.adapter

import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velletia.camera.R
import com.velletia.camera.funnypic.LogPrinter
import com.velletia.camera.funnypic.room.AddPicEntity
import datareport.DataReporter

class ChectPicAdapter(data: MutableList<AddPicEntity>?,var name:String) : BaseMultiItemQuickAdapter<AddPicEntity,BaseViewHolder>(data) {



    init {
        // 1: header item, 2: picture item
        addItemType(1, R.layout.item_layout_h_recycle_header)
        addItemType(2,R.layout.item_change_clothing_pic)
    }

    override fun convert(helper: BaseViewHolder, item: AddPicEntity) {
        when (helper.itemViewType) {
            1 -> {
                LogPrinter.print("----------------- > header !")
                // Set on every bind, so a recycled header view keeps only the handler for its
                // latest item.
                helper.getView<ImageView>(R.id.item_layout_h_recycle_header_iv).setOnClickListener {
                    LogPrinter.print(" ----------------> head")
                    DataReporter.push("c_1","",name)
                    mCCPicAdapterListener?.onHeaderClick(item)
                }
            }
            2 -> {
                LogPrinter.print(" ----------------> content")
                val iv = helper.getView<ImageView>(R.id.item_change_clothing_checkpic_iv)
                val fl = helper.getView<FrameLayout>(R.id.item_change_clothing_checkpic_fl)
                LogPrinter.print(" ----------------> item.status=${item.status}")
                // Both branches set visibility because a recycled view may still show an earlier
                // item's overlay; c_3 is pushed on every bind of a checked item, not once per
                // item.
                if (item.status) {
                    DataReporter.push("c_3","",name)
                    fl.visibility = FrameLayout.VISIBLE
                }else{
                    fl.visibility = FrameLayout.GONE
                }
                if (item.image != null) {
                    Glide.with(context).load(item.image).into(iv)
                }else{
                    // Clearing cancels any pending load, so a recycled view drops an earlier
                    // item's picture instead of showing it for a null image.
                    Glide.with(context).clear(iv)
                    LogPrinter.print("-----------> image is null")
                }
            }
        }
    }


    /**
     * A header click does nothing until a listener is set through setListener.
     */
    private var mCCPicAdapterListener: BeginMakePicListener? = null

    /**
     * A null argument is ignored, so this method cannot clear a listener once one is set.
     */
    fun setListener(listener: BeginMakePicListener?) {
        if (listener != null)
        this.mCCPicAdapterListener = listener
    }

    override fun replaceData(newData: Collection<AddPicEntity>) {

        super.replaceData(newData)
    }


    interface BeginMakePicListener {

        fun onHeaderClick(item:AddPicEntity)

    }

}
