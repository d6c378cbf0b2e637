/*
 * Binds renewal orders per row, like OpenOrderListAdapter but showing creation time and single
 * amount, with no order number or refund icon.
 */
package com.velletia.camera.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velletia.camera.R
import com.velletia.camera.core.data.OrderRenewInfo

class RenewOrderListAdapter : BaseQuickAdapter<OrderRenewInfo, BaseViewHolder>(R.layout.item_renew_order) {
    override fun convert(holder: BaseViewHolder, item: OrderRenewInfo) {
        holder.getView<TextView>(R.id.name).text = item.name
        holder.getView<TextView>(R.id.pay_method).text = payWayText(item.pay_way)
        holder.getView<TextView>(R.id.pay_time).text = item.created_at
        holder.getView<TextView>(R.id.pay_money).text = item.single_amount
        // Setting both branches keeps a reused row view from showing the email block for an item
        // without isEnd.
        if (item.isEnd) {
            holder.getView<LinearLayout>(R.id.email_layout).visibility = View.VISIBLE
        } else {
            holder.getView<LinearLayout>(R.id.email_layout).visibility = View.GONE
        }

    }

    /**
     * Same mapping as in OpenOrderListAdapter: codes 1 to 3 get their own labels, all others
     * google play.
     */
    fun payWayText(payWay: Int): String {
        return when (payWay) {
            1 -> "微信"
            2 -> "ios"
            3 -> "支付宝"
            else -> "google play"
        }
    }
}
