/*
 * onViewCreated attaches every observer before requesting packages and pay config. A purchase runs
 * btn_pay, then openPay, then pay or payWithDiscount, which place the order through PayViewModel.
 * An order observer then hands it to PayManager, and payResult either posts a close event or logs
 * and reports the failure. The close event reloads the user's VIP state, and that observer updates
 * Constants and leaves the page. payWay and payFrom hold the last order's kind and origin for the
 * failure report only.
 */
package com.velletia.camera

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jl.module_camera.component.DetainmentDialog
import com.jl.module_camera.component.DetainmentDialog2
import com.velletia.camera.core.data.CombosBean
import com.velletia.camera.data.CloseVipLiveData
import com.velletia.camera.mine.viewmodule.PayViewModel
import com.wao.common.BaseFragment
import com.ys.pay.PayManager
import configs.Constants
import configs.FKUtils
import datareport.DataReporter

/**
 * The VIP purchase page: the packages of common/order/vip_packages, a pay way, and the order handed
 * to the wallet. A non-VIP user who closes it meets the retention dialogs; a paid order refreshes
 * the VIP state and closes it.
 */
@Route(path = "/qmdr_mine/vip")
class VipFragment : BaseFragment() {
    /** 1 main screen, 2 dress VIP button, 3 cut-out/frame/save, 4 age, 5 Mine purchase, 6 change clothing. */
    @Autowired
    @JvmField
    var source = 0

    private val viewModel by lazy { ViewModelProviders.of(this).get(PayViewModel::class.java) }
    private val adapter = PackageAdapter()
    private var payWay = 1 // 1 支付宝 2 微信, as in the p_f report
    private var payFrom = 0 // 0 this page, 1/2 the retention dialog
    /**
     * Holds only retention dialog 2, so the paid path can dismiss it; dialog 1 is never stored
     * here.
     */
    private var detainment: Dialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_vip, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_vip_packages).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@VipFragment.adapter
        }
        // A full redraw lets the old row drop its selected state as the new row gains it.
        adapter.setOnItemClickListener { _, _, position ->
            adapter.selected = position
            adapter.notifyDataSetChanged()
        }
        view.findViewById<View>(R.id.iv_close).setOnClickListener { close() }
        view.findViewById<View>(R.id.btn_pay).setOnClickListener {
            // Nothing happens while the list is empty or the selected index is past its end.
            val c = adapter.data.getOrNull(adapter.selected) ?: return@setOnClickListener
            // A package with sign_goods_id 0 is a plain purchase and any other value a renewal;
            // this button passes type 0 and source 0, so payFrom records this page.
            openPay(c.name, c.id, c.sign_goods_id != 0, c.sign_goods_id, 0, 0)
        }
        viewModel.getVipType().observe(viewLifecycleOwner) {
            // A null reply or an empty package list leaves the list and the pay-way buttons as
            // they were.
            if (it == null || it.combos.isEmpty()) return@observe
            adapter.setNewInstance(it.combos.toMutableList())
            // The first package's default_pay_way picks the radio: 1 checks the WeChat button, any
            // other value the Alipay one.
            view.findViewById<RadioButton>(if (it.combos[0].default_pay_way == 1) R.id.rb_wechat else R.id.rb_alipay).isChecked = true
        }
        viewModel.getPayConfig().observe(viewLifecycleOwner) { conf ->
            val tv = view.findViewById<TextView>(R.id.tv_pay_conf)
            tv.text = if (conf == null) "" else "开通即同意《${conf.name}》"
            tv.setOnClickListener { if (conf != null) router.push("/qmdr_mine/secret", mapOf("url" to conf.url, "title" to conf.name)) }
        }
        // Both order observers treat a null order as a failure with code -1. Otherwise PayManager
        // gets the sign here, or the prepay_id below with the flag true, and in both cases
        // payResult receives the sign.
        viewModel.getVipInfo().observe(viewLifecycleOwner) { info ->
            if (info == null) payResult(false, "", "-1", "下单失败")
            else PayManager.pay(info.sign, false) { paid, code, msg -> payResult(paid, info.sign, code, msg) }
        }
        viewModel.getResultInfo().observe(viewLifecycleOwner) { info ->
            if (info == null) payResult(false, "", "-1", "下单失败")
            else PayManager.pay(info.prepay_id, true) { paid, code, msg -> payResult(paid, info.sign, code, msg) }
        }
        // The wallet may answer off the main thread: the paid state comes back through closeInfo.
        viewModel.getCloseInfo().observe(viewLifecycleOwner) { if (it.finish) viewModel.loadUserVip() }
        viewModel.getUserVip().observe(viewLifecycleOwner) {
            if (it == null) return@observe
            // The reply overwrites the global VIP flag and expiry whether or not the user is VIP.
            Constants.isVip = it.is_vip == 1
            Constants.vipTime = it.vip_expiration_time
            if (Constants.isVip) {
                detainment?.dismiss()
                // Listeners get true and this page's source as text, for example 3 from the
                // cut-out screens, before the page pops.
                CloseVipLiveData.postData(true, source.toString())
                router.back()
            }
        }
        viewModel.loadVipType()
        viewModel.loadPayConfig()
    }

    override fun onBackPressed(): Boolean {
        close()
        // Returning true consumes the press, so back always goes through close and may meet a
        // retention dialog.
        return true
    }

    private fun close() {
        if (Constants.isVip()) router.back() else showDetainmentDialog(1)
    }

    /** Retention dialog 1 or 2 (as FKUtils.isShowDetainment allows); without one the page closes. */
    fun showDetainmentDialog(type: Int) {
        val data = viewModel.getVipType().value
        // If the packages are not loaded yet, or isShowDetainment returns 0, the page closes at
        // once; for example, type 2 with isShowDetainment(2) == 0 never shows dialog 2.
        if (data == null || FKUtils.isShowDetainment(type) == 0) return router.back()
        if (type == 1) DetainmentDialog(this).apply { setData(data); setSource(source) }.show(childFragmentManager, "detainment")
        else detainment = DetainmentDialog2(this, requireContext(), R.style.Theme_Design_Light_BottomSheetDialog)
            .apply { setData(data); setSource(source); show() }
    }

    /** Buys a package in the pay way chosen on the page; a renewal (sign goods) goes through Alipay. */
    fun openPay(name: String?, id: Int?, isRenew: Boolean, signGoodsId: Int, type: Int, source: Int = 1) {
        // A renewal skips the radio check and always goes to pay. Otherwise a checked WeChat
        // button chooses payWithDiscount; for example, a renewal with id 7 and sign goods 12 ends
        // as pay(name, 7, true, 12, 0, 0).
        if (!isRenew && requireView().findViewById<RadioButton>(R.id.rb_wechat).isChecked) payWithDiscount(name, id, source, type)
        else pay(name, id, isRenew, signGoodsId, source, type)
    }

    /** Alipay order (common/order/pay); [type] 1 applies the package's discount. */
    fun pay(name: String?, id: Int?, isRenew: Boolean, signGoodsId: Int = 0, source: Int = 0, type: Int = 0) {
        payWay = 1
        payFrom = source
        // payWay and payFrom change before the id check, and a null id places no order.
        viewModel.loadVipOrderInfo(id ?: return, isRenew, signGoodsId, type)
    }

    /** WeChat order (common/order/submit); [type] 1 applies the package's discount. */
    fun payWithDiscount(name: String?, id: Int?, source: Int, type: Int) {
        payWay = 2
        payFrom = source
        viewModel.loadWXVipOrderInfo(id ?: return, name ?: "", type)
    }

    private fun payResult(paid: Boolean, sign: String, code: String, msg: String) {
        // A paid order only posts the close event; the VIP reload that follows decides whether the
        // page closes.
        if (paid) return viewModel.postCloseInfo(true, sign)
        viewModel.payLog(sign, code, msg)
        // The failure report carries the source, the pay way (1 or 2), the wallet's code and
        // message, an empty field, and payFrom.
        DataReporter.report("p_f", source.toString(), payWay.toString(), code, msg, "", payFrom.toString())
        toast("支付未完成：$msg")
    }

    class PackageAdapter : BaseQuickAdapter<CombosBean, BaseViewHolder>(R.layout.item_vip_package) {
        var selected = 0

        override fun convert(holder: BaseViewHolder, item: CombosBean) {
            holder.itemView.isSelected = holder.adapterPosition == selected
            holder.setText(R.id.tv_name, item.name)
            holder.setText(R.id.tv_price, "${item.real_price}${item.unit}")
            holder.setText(R.id.tv_label, item.label1)
            // An empty label1 hides the label view instead of showing a blank one.
            holder.setGone(R.id.tv_label, item.label1.isEmpty())
        }
    }
}
