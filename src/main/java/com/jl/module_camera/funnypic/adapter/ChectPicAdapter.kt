/*
 * Binds AddPicEntity rows into two layouts: view type 1 shows a header image that reports clicks,
 * and view type 2 shows a picture decoded from the entity's file path under a selection overlay.
 * BaseMultiItemQuickAdapter takes the type from each entity and uses the layout registered for it
 * in init, then convert fills the views. Header taps go to the one ItemClickListener set through
 * setBeginMakePicListener. Content rows get no click handler in this class.
 */
package com.jl.module_camera.funnypic.adapter

import android.graphics.BitmapFactory
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jl.module_camera.R
import com.velletia.camera.funnypic.LogPrinter
import com.velletia.camera.funnypic.room.AddPicEntity

class ChectPicAdapter(data: MutableList<AddPicEntity>?) : BaseMultiItemQuickAdapter<AddPicEntity, BaseViewHolder>(data) {
    /**
     * Receives header taps. It stays null until setBeginMakePicListener gets a non-null value, and
     * while it is null a header tap does nothing.
     */
    private var mCCPicAdapterListener : ItemClickListener? = null

    init {
        // These numbers must match the literal cases 1 and 2 in convert; a row whose type is
        // neither gets no binding there.
        val beginMakePic = 1;
        val content = 2;
        //item_layout_h_recycle_header 表示 【第一个 item：开始制作图片】
        addItemType(beginMakePic, R.layout.item_layout_h_recycle_header);
        //item_change_clothing_pic     表示 【选择照片】
        addItemType(content, R.layout.item_change_clothing_pic);
    }

    /**
     * Only delegates, so replacing the list behaves as the library's default.
     */
    override fun replaceData(newData: Collection<AddPicEntity>) {
        super.replaceData(newData)
    }

    override fun convert(helper: BaseViewHolder, item: AddPicEntity) {
        val itemViewType = helper.getItemViewType()
        when(itemViewType){
            1 -> {
                LogPrinter.print("----------------- > header !")
                //添加点击事件
                val headImgView = helper.getView<ImageView>(R.id.item_layout_h_recycle_header_iv);
                // The listener is set again on every bind, so a recycled header view reports the
                // item it was last bound to.
                headImgView.setOnClickListener(
                    object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            LogPrinter.print(" ----------------> head")
                            mCCPicAdapterListener?.onItemSelected(item)
                        }
                    }
                )
            }
            2 -> {
                LogPrinter.print(" ----------------> content")
                //加载图片
                val imageView = helper.getView<ImageView>(R.id.item_change_clothing_checkpic_iv);
                //上方蒙层，表示选中
                val frameLayout = helper.getView<FrameLayout>(R.id.item_change_clothing_checkpic_fl);
                LogPrinter.print(" ----------------> item.status=${item.status}")
                //item_change_clothing_checkpic_fl【上层选中蒙层】
                if(item.status){
                    // Both branches set visibility because a recycled holder may come from a
                    // selected row. GONE rather than INVISIBLE means the hidden overlay takes no
                    // space.
                    frameLayout.visibility = View.VISIBLE;
                }else{
                    frameLayout.visibility = View.GONE;
                }
                // Decodes the whole file on every bind; a null path clears the ImageView.
                if(item.image != null){
                    val bitmap = BitmapFactory.decodeFile(item.image)
                    imageView.setImageBitmap(bitmap)
                }else{
                    // Needed because a reused holder would otherwise keep showing the previous
                    // row's bitmap.
                    imageView.setImageBitmap(null)
                    LogPrinter.print("-----------> image is null");
                }
            }
        }
    }

    /**
     * 开始制作按钮
     */
    fun setBeginMakePicListener(beginMakePicListener: ItemClickListener?){
        // A null argument is ignored, so this method cannot remove a listener once one is set.
        if(beginMakePicListener != null){
            mCCPicAdapterListener = beginMakePicListener;
        }
    }

    interface ItemClickListener{
        /**
         * item is the entity bound to the header row that was tapped.
         */
        fun onItemSelected(item : AddPicEntity)
    }



}
