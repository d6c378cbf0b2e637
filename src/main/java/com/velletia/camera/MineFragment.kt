/*
 * Shows the user's membership state and wires the account screen's actions: messages, settings,
 * order management, subscription cancellation, contact and refund. The membership flag and expiry
 * cached in Constants are rendered first. PayViewModel's userVip result then overwrites Constants,
 * sends a report, tells a parent CameraMainFragment whether permission is granted, and re-renders.
 * For non-members, rendering requests loadVipType, and its first combo fills the purchase button.
 * Showing the fragment again or a back stack change re-renders from Constants only.
 */
package com.velletia.camera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.wao.common.BaseActivity
import com.wao.common.BaseFragment
import com.velletia.camera.component.CancelSubscribeDialog
import com.velletia.camera.component.ContactUsDialog
import com.velletia.camera.mine.viewmodule.PayViewModel
import com.velletia.camera.mine.viewmodule.UserInfoViewModel
import com.velletia.camera.mine.viewmodule.VipViewModel
import configs.Constants
import datareport.DataReporter

class MineFragment : BaseFragment() {

    private val userViewModel by lazy {
        ViewModelProviders.of(BaseActivity.activity)[UserInfoViewModel::class.java]
    }
    /**
     * Scoped to this fragment, so userVip, vipType and orderRenewList are private to it, while
     * vipViewModel below is shared through the activity.
     */
    private val viewModel by lazy { ViewModelProviders.of(this)[PayViewModel::class.java] }

    private val vipViewModel: VipViewModel by lazy {
        ViewModelProviders.of(requireActivity())[VipViewModel::class.java]
    }

    lateinit var cancelSubscribeDialog: CancelSubscribeDialog

    private fun initData() {
        // Only a true refreshEvent reloads membership; false emissions are ignored.
        vipViewModel.refreshEvent.observe(this) {
            if (it) {
                viewModel.loadUserVip()
            }
        }
        // Renders the cached values before userVip emits, so the views are filled without waiting
        // for the request.
        updateVipView(Constants.isVip, Constants.vipTime)
        viewModel.userVip.observe(this) {
            // A null result leaves Constants and the views untouched. Any is_vip other than 1, for
            // example 0 or 2, counts as non-member.
            if (it != null) {
                Constants.isVip = it.is_vip == 1
                Constants.vipTime = it.vip_expiration_time

                if (it.is_vip == 1) {
                    (parentFragment as? CameraMainFragment)?.setPermissionGranted(true)
                    DataReporter.instance.reportWithValues("r", "1", "1")
                } else {
                    (parentFragment as? CameraMainFragment)?.setPermissionGranted(false)
                    DataReporter.instance.reportWithValues("r", "1", "0")
                }
                updateVipView(it.is_vip == 1, it.vip_expiration_time)
            }
        }
        viewModel.vipType.observe(this) {
            // Only the first combo is used. Given real_price 19.9, the button reads "19.9"
            // followed by the fixed suffix. A null result or an empty combo list leaves the label
            // and price unchanged.
            if (it != null && it.combos.size > 0) {
                if (it.combos[0].label1.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.label).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.label).text = it.combos[0].label1
                } else {
                    requireView().findViewById<TextView>(R.id.label).visibility = View.GONE
                }
                requireView().findViewById<TextView>(R.id.content).text = it.combos[0].real_price
                    .toString() + "元开通"
            }
        }

    }

    /**
     * The member branch sets the button text itself and hides the label. The non-member branch
     * leaves that text to the vipType observer, requesting a fresh loadVipType on every non-member
     * render.
     */
    private fun updateVipView(vip: Boolean, vipTime: String?) {
        if (vip) {
            requireView().findViewById<TextView>(R.id.tv_validate_desc).visibility = View.VISIBLE
            // A null vipTime is interpolated as the literal text "null".
            requireView().findViewById<TextView>(R.id.tv_validate_desc).text = "有效期至 ${vipTime}"
            requireView().findViewById<TextView>(R.id.tv_validate_desc2).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.btn_order_manage).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.content).text = "继续购买"
            requireView().findViewById<TextView>(R.id.label).visibility = View.GONE

        } else {
            requireView().findViewById<TextView>(R.id.tv_validate_desc).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_validate_desc2).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.btn_order_manage).visibility = View.GONE
            viewModel.loadVipType()
        }
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()
        // Re-renders from the cached Constants after back stack changes, with no network refresh.
        updateVipView(Constants.isVip, Constants.vipTime)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.mine_fragment, container, false)
    }

    /**
     * initData runs after the click handlers are attached, so its observers start only once this
     * setup has run.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        DataReporter.instance.report("mi_s")
        requireView().findViewById<TextView>(R.id.message).setOnClickListener {
            DataReporter.instance.report("mi_ms")
            router.push("/qmdr_mine/message")
            // The message badge is hidden locally after navigating; nothing here shows it again.
            requireView().findViewById<ImageView>(R.id.icon_message).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.btn_setting).setOnClickListener {
            DataReporter.instance.report("mi_sz")
            router.push("/qmdr_mine/setting")
        }
        requireView().findViewById<TextView>(R.id.content)
            .setOnClickListener(PurchaseClickListener)
        requireView().findViewById<TextView>(R.id.btn_order_manage).setOnClickListener {
            DataReporter.instance.report("mi_ord")
            router.push("/qmdr_mine/order_manager")
        }

        // Each emission builds a new dialog. A non-empty list opens it in subscribed state with
        // the first renewal's id. An empty list opens it without an id; a failed request (null,
        // its message already toasted) opens none.
        viewModel.orderRenewList.observe(this) {
            if (it == null) return@observe
            if (it.isNotEmpty()) {
                cancelSubscribeDialog = CancelSubscribeDialog(this, requireActivity())
                cancelSubscribeDialog.setSubscribeStatus(true)
                cancelSubscribeDialog.setId(it[0].id)
                cancelSubscribeDialog.setSource(1)
                cancelSubscribeDialog.show()
            } else {
                cancelSubscribeDialog = CancelSubscribeDialog(this, requireActivity())
                cancelSubscribeDialog.setSubscribeStatus(false)
                cancelSubscribeDialog.show()
            }
        }

        requireView().findViewById<TextView>(R.id.btn_cancel_subscribe).setOnClickListener {
            DataReporter.instance.report("st_ccl","1")
            // The result is delivered to the orderRenewList observer above, which builds and shows
            // the dialog.
            viewModel.loadOrderRenewList(1)
        }

        // One dialog instance is shared by both contact entry points. The isShowing check keeps a
        // second tap from showing it again.
        val contactUsDialog = ContactUsDialog(this, requireActivity())
        requireView().findViewById<TextView>(R.id.btn_contact_kefu).setOnClickListener {
            DataReporter.instance.report("mi_kf","1")
            if (contactUsDialog.isShowing) {
                return@setOnClickListener
            }
            contactUsDialog.show()
        }
        requireView().findViewById<TextView>(R.id.btn_apply_refund).setOnClickListener {
            DataReporter.instance.report("mi_tk")
            // Uses the same route as order management but sends a different report event.
            router.push("/qmdr_mine/order_manager")
        }
        requireView().findViewById<RelativeLayout>(R.id.contact_view)
            .setOnClickListener {
                DataReporter.instance.report("mi_kf","2")
                if (contactUsDialog.isShowing) {
                    return@setOnClickListener
                }
                contactUsDialog.show()
            }
        initData()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Becoming visible reports a screen view and re-renders from Constants without reloading
        // membership.
        if (!hidden) {
            DataReporter.instance.report("mi_s")
            updateVipView(Constants.isVip, Constants.vipTime)
        }
    }
}
