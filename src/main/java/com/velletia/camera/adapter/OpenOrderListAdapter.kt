/*
 * Binds one purchase order per row and toggles parts of the row from item fields.
 */
package com.velletia.camera.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velletia.camera.R
import com.velletia.camera.core.data.OrderOpenInfo

class OpenOrderListAdapter : BaseQuickAdapter<OrderOpenInfo, BaseViewHolder>(R.layout.item_open_order) {
    override fun convert(holder: BaseViewHolder, item: OrderOpenInfo) {
        holder.getView<TextView>(R.id.name).text = item.name
        holder.getView<TextView>(R.id.pay_method).text = payWayText(item.pay_way)
        holder.getView<TextView>(R.id.pay_time).text = item.pay_time
        holder.getView<TextView>(R.id.pay_order).text = item.order_no
        // Both branches set the visibility, so email_layout shows only for items with isEnd and a
        // recycled row never keeps the previous item's state.
        if (item.isEnd) {
            holder.getView<LinearLayout>(R.id.email_layout).visibility = View.VISIBLE
        } else {
            holder.getView<LinearLayout>(R.id.email_layout).visibility = View.GONE
        }

        // A status of 0 picks the apply-refund icon; any other value, including unknown codes,
        // picks the already-applied icon.
        if(item.apply_refund_status == 0){
            holder.getView<ImageView>(R.id.copy).setImageResource(R.mipmap.apply_refund_icon)
        }else{
            holder.getView<ImageView>(R.id.copy).setImageResource(R.mipmap.has_apply_refund_icon)
        }

    }

    /**
     * Codes 1, 2 and 3 map to their own labels; every other code, for example 0 or 4, yields
     * google play.
     */
    fun payWayText(payWay: Int): String {
        return when (payWay) {
            1 -> "微信"
            2 -> "ios"
            3 -> "支付宝"
            else -> {
                "google play"
            }
        }
    }
}
