/*
 * Shows a full-screen, non-cancelable offer dialog over a VipFragment, built from the first combo
 * of the VipTypeBean passed in through setData. Once the view exists, it fills the texts and the
 * pay button from that combo and wires the close button. Pay hands the combo to the fragment's
 * openPay. Close dismisses the dialog and, for non-members, asks the fragment for another round
 * with 2. Each screen view, pay tap and close tap is reported to DataReporter.
 */
package com.jl.module_camera.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.alibaba.android.arouter.launcher.ARouter
import com.wao.common.BaseActivity
import com.wao.common.router.KueRouter
import com.velletia.camera.R
import com.velletia.camera.VipFragment
import com.velletia.camera.core.data.VipTypeBean
import configs.Constants
import datareport.DataReporter
import android.widget.TextView

class DetainmentDialog(vipFragment: VipFragment) :
    DialogFragment() {
    //region 属性

    protected lateinit var router: KueRouter
    var mFragment: VipFragment = vipFragment
    var mData: VipTypeBean? = null

    var mSource = 0

    //endregion


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host context must be a BaseActivity, or this cast throws when the dialog is created.
        router = (context as BaseActivity).mRouter
        ARouter.getInstance().inject(this)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.NoBackGroundDialog)
        val mDialog = super.onCreateDialog(savedInstanceState)
        mDialog.setCanceledOnTouchOutside(false)
        // With cancelable off, neither back nor outside touches dismiss the dialog, so it closes
        // only through the iv_close handler.
        isCancelable = false
    }

    override fun getTheme(): Int {
        return R.style.NoBackGroundDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_detainment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog exists from here on (not yet in onCreate): full size, without the status and
        // navigation bars.
        if (dialog != null) {
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val defaultDisplay = dialog!!.window!!.decorView.systemUiVisibility
            //hide the status and navigation bars
            val flags =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE
            // ORing keeps the window's existing system UI flags and adds the hide and immersive
            // ones.
            dialog!!.window!!.decorView.systemUiVisibility = defaultDisplay or flags
        }
        DataReporter.instance.onEvent(
            "wlp_s",
            "1"
        )
        initView()
        initData()
    }

    private fun initData() {
        // Every field reads combos[0], so setData must run before the view is created for these
        // texts to have data.
        requireView().findViewById<TextView>(R.id.txt_title).text = "获得${mData?.combos?.get(0)?.real_price}元试用会员权益"
        requireView().findViewById<TextView>(R.id.money).text = mData?.combos?.get(0)?.real_price
        requireView().findViewById<TextView>(R.id.detail).text = mData?.combos?.get(0)?.name
        requireView().findViewById<TextView>(R.id.special_price).text = "立即特价抢购（${mData?.combos?.get(0)?.real_price}）"

        requireView().findViewById<View>(R.id.pay).setOnClickListener {
            //埋点
            DataReporter.instance.onEvent(
                "wlp_cz",
                "1"
            )
            mFragment.openPay(
                mData?.combos?.get(0)?.name,
                mData?.combos?.get(0)?.id,
                true,
                mData?.combos?.get(0)?.sign_goods_id ?: 0,
                1
            )
        }
    }

    private fun initView() {
        requireView().findViewById<View>(R.id.iv_close).setOnClickListener {
            DataReporter.instance.onEvent(
                "wlp_clo",
                "1"
            )
            //关闭的时候有两种情况,如果不是会员，再走一轮弹窗
            if (Constants.isVip()) {
                dismissAllowingStateLoss()
            }else{
                // Dismissing first means the next round the fragment shows does not stack on top
                // of this one.
                dismissAllowingStateLoss()
                mFragment.showDetainmentDialog(2)
            }

        }

    }

    /**
     * The stored bean is read only in onViewCreated, so a later call does not refresh texts
     * already shown.
     */
    fun setData(info: VipTypeBean?) {
        mData = info
    }

    /**
     * Only stored here; mSource is not read anywhere in this dialog's code.
     */
    fun setSource(source: Int) {
        mSource = source
    }

}
