/*
 * Shows a full-screen, non-cancelable bottom-sheet offer that prices the third combo of a
 * VipTypeBean, runs a repeating 30-minute countdown, and lets the user pick Alipay or WeChat
 * before paying through the owning VipFragment. The caller must call setData (and usually
 * setSource) before show, because onCreate builds every view from mData at once. Prices and names
 * come from combos index 2, while the pay-method rules (is_related_install, default_pay_way) come
 * from index 0. payType is the single shared state: the radio-style click handlers and setPayValue
 * write it, setPayTypeUi renders it, and the pay button reads it to pick the payment path.
 */
package com.jl.module_camera.component

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.wao.common.router.KueRouter
import com.wao.common.utils.ScreenUtils
import com.wao.common.utils.StringUtils
import com.wao.common.utils.ToastUtils
import com.velletia.camera.R
import com.velletia.camera.VipFragment
import com.velletia.camera.core.data.VipTypeBean
import com.ys.pay.PayManager
import datareport.DataReporter

/**
 * Payment calls are forwarded to the fragment passed in, so it must outlive the dialog.
 */
class DetainmentDialog2(fragment: VipFragment, context: Context, themeResId: Int) : BottomSheetDialog(context, themeResId) {
    var mData: VipTypeBean? = null
    var mSource: Int = 0
    /**
     * Only 0 and 1 are ever assigned; anything other than 1 is treated as Alipay by the pay
     * button.
     */
    var payType = 0//0alipay   1weixin
    private var timer: CountDownTimer? = null
    var  isRelated=0

    var mFragment=fragment

    private fun initView() {
        findViewById<ImageView>(R.id.iv_close)!!.setOnClickListener {
            DataReporter.report("wlp_clo", "2")
            dismiss()
            KueRouter.back()
        }
        // Clears the sheet container's default background so only the inflated layout's own
        // background shows.
        window?.findViewById<FrameLayout?>(R.id.design_bottom_sheet)?.background = ColorDrawable(Color.TRANSPARENT)
        //设置宽高
        val dialogWindow = window?.attributes
        // Sets the width to the full screen width; with MATCH_PARENT height the sheet covers the
        // whole window.
        dialogWindow?.width = 1 * ScreenUtils.getScreenWidth()
        dialogWindow?.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialogWindow?.gravity = Gravity.CENTER //显示在中间
        window?.attributes = dialogWindow
        // 创建一个CountDownTimer类
        timer = object : CountDownTimer(30 * 60 * 1000,
                1000) {
            // 说明：countDownInterval 单位是ms,如果设置为1000时，每隔1s就会执行一下onTick方法，数值会依次递减。
            // 每隔countDownInterval秒会回调一次onTick（）方法
            // 倒计时结束调用
            override fun onFinish() {
                // Restarting from onFinish makes the 30-minute countdown loop for as long as the
                // dialog shows.
                if (isShowing) timer?.start()
            }
            // 时间间隔
            override fun onTick(millisUntilFinished: Long) {
                // Converts to whole seconds first, e.g. 1,799,400 ms gives 1799 and displays
                // 00:29:59.
                findViewById<TextView>(R.id.time)!!.text = "限时优惠 " + formatTimeStr(millisUntilFinished / 1000)
            }
        }.start()
        // The dismiss listener stops the countdown. The following onFinish call does not restart
        // it, because isShowing is already false during dismissal.
        setOnDismissListener {
            if (timer != null) {
                timer?.cancel()
                timer?.onFinish()
                timer = null
            }
        }
        var extraDiscount = 0f
        // An empty or missing discount_price leaves the extra discount at 0. toFloat throws if the
        // field holds non-numeric text.
        if (StringUtils.isNotEmpty(mData?.combos?.get(2)?.discount_price)) {
            extraDiscount = mData?.combos?.get(2)?.discount_price?.toFloat() ?: 0.0f
        }
        val realPrice = mData?.combos?.get(2)?.real_price?.toFloat() ?: 0f
        // payAmount is the amount actually paid: real_price minus the extra discount.
        val payAmount = realPrice - extraDiscount
        val listPrice = mData?.combos?.get(2)?.price?.toFloat() ?: 0.0f
        // saving is the total off the list price, e.g. price 198, real_price 98, discount 10
        // gives payAmount 88, saving 110 and a "4.4折" label (10 * 88 / 198).
        val saving = listPrice - realPrice + extraDiscount
        findViewById<TextView>(R.id.discount)!!.text = String.format("%.1f", 10 * payAmount / listPrice) + "折!！"
        findViewById<TextView>(R.id.daily_money)!!.text = "终身会员日常价" + listPrice.toInt() + "元"
        // This is only the list-to-real drop, without the extra discount, e.g. 198 − 98 = 100,
        // followed by "再优惠10".
        findViewById<TextView>(R.id.preferential_money)!!.text = "直降" + ((mData?.combos?.get(2)?.price?.toFloat()
                ?: 0.0f) - (mData?.combos?.get(2)?.real_price?.toFloat() ?: 0.0f)).toInt() + "元，再优惠" + extraDiscount.toInt() + '元'
        findViewById<TextView>(R.id.pay_money)!!.text = payAmount.toInt().toString()
        findViewById<TextView>(R.id.common_money)!!.text = listPrice.toString()
        findViewById<TextView>(R.id.common_money)!!.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        findViewById<TextView>(R.id.preferential_peace)!!.text = saving.toInt().toString()
        findViewById<TextView>(R.id.pay)!!.text = "立即特价购买（已优惠" + saving.toInt() + "元)"
        // Must run after mData is set, since it dereferences combos[0] fields with !!.
        setPayValue()
        findViewById<TextView>(R.id.pay)!!.setOnClickListener {
            DataReporter.report("wlp_cz", "2")
            // WeChat goes through payWithDiscount only after confirming the app is installed;
            // otherwise it reports the failure and stops. Alipay skips the install check.
            if (payType == 1) {
                if (!PayManager.isWechatInstalled()) {
                    ToastUtils.toast("未安装微信~")
                    DataReporter.report("p_f", mSource.toString(), "2", "wx-1", "", "", "2")
                    return@setOnClickListener
                }
                toWXPay(mData?.combos?.get(2)?.name, mData?.combos?.get(2)?.id)
            } else {
                toPay(mData?.combos?.get(2)?.name, mData?.combos?.get(2)?.id)
            }
        }


        findViewById<RelativeLayout>(R.id.alipay_bg)!!.setOnClickListener {
            DataReporter.report("wlp_ff", "2","1")
            // The click is still reported before this early return, but the UI is only re-rendered
            // when the choice actually changes.
            if (payType == 0) return@setOnClickListener
            payType = 0
            setPayTypeUi()
        }
        findViewById<RelativeLayout>(R.id.wechat_bg)!!.setOnClickListener {
            DataReporter.report("wlp_ff", "2","2")
            if (payType == 1) return@setOnClickListener
            payType = 1
            setPayTypeUi()
        }
    }

    /**
     * Keeps the two checkboxes mutually exclusive and highlights the selected one, mirroring
     * payType.
     */
    private fun setPayTypeUi() {
        if (payType == 0) {
            findViewById<CheckBox>(R.id.alipay)!!.setTextColor(Color.parseColor("#FFFFFFFF"))
            findViewById<CheckBox>(R.id.wechat)!!.setTextColor(Color.parseColor("#FF999999"))
            findViewById<CheckBox>(R.id.alipay)!!.isChecked = true
            findViewById<CheckBox>(R.id.wechat)!!.isChecked = false
        } else {
            findViewById<CheckBox>(R.id.alipay)!!.setTextColor(Color.parseColor("#FF999999"))
            findViewById<CheckBox>(R.id.wechat)!!.setTextColor(Color.parseColor("#FFFFFFFF"))
            findViewById<CheckBox>(R.id.wechat)!!.isChecked = true
            findViewById<CheckBox>(R.id.alipay)!!.isChecked = false
        }
    }

    private fun setPayValue() {
         // When is_related_install is 1, the choice follows which app is installed, checking
         // Alipay first and then WeChat, and falls back to the server default only if neither is
         // present. Any other value goes straight to the default.
         isRelated=mData?.combos?.get(0)?.is_related_install!!
        if(isRelated==1){
            val manager: PayManager = PayManager
            if(manager.isAlipayInstalled(context)){
                payType = 0
                setPayTypeUi()
            }else if(manager.isWechatInstalled()){
                payType = 1
                setPayTypeUi()
            }else{
                setDefaultPayType()
            }
        }else{
            setDefaultPayType()
        }
    }

    private fun toPay(name: String?, id: Int?) {
        mFragment.pay(name, id, false, source = 2, type = 1)
    }

    private fun toWXPay(name: String?, id: Int?) {
        mFragment.payWithDiscount(name, id,2,1)
    }

    /**
     * Always renders hours as "00" and zero-pads minutes and seconds below 10, e.g. 65 gives
     * 00:01:05. The 30-minute timer keeps minutes below 60.
     */
    fun formatTimeStr(seconds: Long): String {
        var minute: String
        var second: String
        val m = seconds / 60
        val s = seconds - 60 * m
        if (m < 10 && s >= 10) {
            minute = "0$m"
            second = "$s"
        } else if (m < 10 && s < 10) {
            minute = "0$m"
            second = "0$s"
        } else if (m >= 10 && s >= 10) {
            minute = "$m"
            second = "$s"
        } else {
            minute = "$m"
            second = "0$s"
        }
        return "00" + ":" + minute + ":" + second
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because every findViewById!! there would
        // otherwise throw.
        setContentView(R.layout.dialog_detainment2)
        setCanceledOnTouchOutside(false)
        // With back and outside-touch cancellation disabled, the close icon's listener is the only
        // dismissal path handled here.
        setCancelable(false)
        DataReporter.report("wlp_s", "2")
        initView()
        initData()
    }

    private fun initData() {}
    fun setData(info: VipTypeBean?) {
        mData = info
    }

    fun setDefaultPayType(){
        // Throws if combos[0] or its default_pay_way is null. The value 1 selects WeChat, and
        // every other value selects Alipay.
        payType =mData?.combos?.get(0)?.default_pay_way!!
        if (payType == 1) {
            payType = 1
            setPayTypeUi()
        } else {
            payType = 0
            setPayTypeUi()
        }
    }
    fun setSource(source: Int) {
        mSource = source
    }
}
