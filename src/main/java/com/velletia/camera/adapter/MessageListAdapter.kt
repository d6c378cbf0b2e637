/*
 * Binds message rows: title and time go straight into text views, and the HTML body is parsed with
 * its link spans swapped for UrlClickSpan, so a tap goes through KueRouter rather than opening the
 * link itself.
 */
package com.velletia.camera.adapter

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.wao.common.router.KueRouter
import com.velletia.camera.R
import com.velletia.camera.core.data.MessageInfo

import configs.H5

class MessageListAdapter : BaseQuickAdapter<MessageInfo, BaseViewHolder>(R.layout.item_message) {

    override fun convert(holder: BaseViewHolder, item: MessageInfo) {
        holder.getView<TextView>(R.id.title).text = item.message_title
        holder.getView<TextView>(R.id.time).text = item.created_at
        val msg = holder.getView<TextView>(R.id.content)
        val content = item.message_content
        msg.text = Html.fromHtml(content)
        // Needed for the ClickableSpan ranges set below to receive taps.
        msg.movementMethod = LinkMovementMethod.getInstance()
        val text = msg.text
        if (text is Spannable) {
            val end = text.length
            val msgT = msg.text as Spannable
            val urls = msgT.getSpans(0, end, URLSpan::class.java)
            // The copy keeps only the characters: after clearSpans, bold or other HTML styling is
            // dropped and only the rebuilt link spans remain, each at the same start and end as
            // its URLSpan in msgT.
            val style = SpannableStringBuilder(text)
            style.clearSpans()//should clear old spans
            for (url in urls) {
                val myURLSpan = UrlClickSpan(url.url, context)
                style.setSpan(myURLSpan, msgT.getSpanStart(url), msgT.getSpanEnd(url), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            msg.text = style
        } else {
            // Only reached when the text view holds no Spannable; the raw HTML string is then
            // shown as is.
            msg.text = content
        }
    }


    class UrlClickSpan(
        var url: String,
        var context: Context
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            // Every link in a message opens the auto-renewal page
            KueRouter.push(
                "/qmdr_mine/secret", mapOf(
                    "url" to H5.AUTO_RENEWAL
                )
            )
        }

    }
}
