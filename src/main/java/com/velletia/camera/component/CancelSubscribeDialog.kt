/*
 * Asks the user to confirm cancelling a subscription, or says there is none, depending on the
 * subscribed flag. That flag must be set before the first show, as onCreate reads it once while
 * building the view; the payment sign id is read on the confirm click and the source when a result
 * arrives. Confirming calls PayViewModel.cancelVip with the id; the outcome comes back on
 * cancelResult, where the observer reports it with the source and closes the dialog. The view
 * model is scoped to the given fragment, so the dialog shares it with that fragment.
 */
package com.velletia.camera.component

import android.app.ActionBar
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.wao.common.utils.ScreenUtils
import com.velletia.camera.R
import com.velletia.camera.mine.viewmodule.PayViewModel

import datareport.DataReporter

class CancelSubscribeDialog(
    var fragment: Fragment,
    context: Activity
) : Dialog(context) {
    private var subscribed = false
    var paymentSignId = 0
    var mSource = 0
    /**
     * Resolved lazily in the fragment's ViewModelProviders scope on first access, which is
     * onStart.
     */
    private val viewModel: PayViewModel by lazy {
        ViewModelProviders.of(fragment)[PayViewModel::class.java]
    }

    private var resultObserver: Observer<Boolean>? = null

    private fun initView() {
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        findViewById<TextView>(R.id.btn_i_know).setOnClickListener {
            dismiss()
        }
        // The texts, the button row and the button swap below read subscribed only here, so
        // changing it after the first show does not update the dialog.
        findViewById<TextView>(R.id.tv_title).text = if (subscribed) "取消订阅" else "当前没有订阅"
        findViewById<TextView>(R.id.tv_desc).text = if (subscribed) "尊敬的用户，确认取消VIP订阅服务吗？取消后不再自动续费。" else "尊敬的用户，您目前未订阅VIP会员，无需取消订阅。"
        findViewById<LinearLayout>(R.id.ll_two_btn).visibility = if (subscribed) View.VISIBLE else View.GONE
        val window = window
        val wl = window?.attributes
        wl?.width = (ScreenUtils.getScreenWidth() * 0.9).toInt()
        wl?.height = ActionBar.LayoutParams.WRAP_CONTENT
        wl?.gravity = Gravity.CENTER
        window?.attributes = wl
        if (subscribed) {
            findViewById<TextView>(R.id.btn_i_know).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_two_btn).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.btn_i_know).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_two_btn).visibility = View.GONE
        }

        findViewById<TextView>(R.id.btn_close).setOnClickListener { dismiss() }

        // The observer follows the fragment's lifecycle while the dialog is shown (onStart adds it,
        // onStop removes it): only the showing dialog takes a result (not an earlier one's), reports it with
        // mSource and closes.
        resultObserver = Observer<Boolean> { isSucc ->
            if (!isShowing) return@Observer
            if (isSucc) {
                DataReporter.reportEvent("cc_s", mSource.toString())
            } else {
                DataReporter.reportEvent("cc_f", mSource.toString())
            }
            dismiss()
        }

        findViewById<TextView>(R.id.btn_sure).setOnClickListener {
            // Only starts the request; the dialog stays open until cancelResult emits and the
            // observer closes it.
            viewModel.cancelVip(paymentSignId)
        }
    }

    /**
     * Same effect as setSubscribeStatus; both only store the flag.
     */
    fun setSubscribe(subscribe: Boolean) {
        subscribed = subscribe
    }

    fun setSource(source: Int) {
        mSource = source
    }

    fun setId(id: Int) {
        paymentSignId = id
    }

    fun isSubscribe(): Boolean {
        return subscribed
    }

    fun setSubscribeStatus(isSub: Boolean) {
        subscribed = isSub
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_cancel_subscribe)
        initView()
    }

    override fun onStart() {
        super.onStart()
        // With the fragment as owner, LiveData delivers to this observer only while the fragment
        // is at least started.
        resultObserver?.let { viewModel.cancelResult.observe(fragment, it) }
    }

    override fun onStop() {
        super.onStop()
        resultObserver?.let { viewModel.cancelResult.removeObserver(it) }
    }

}
