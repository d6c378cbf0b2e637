/*
 * Hosts the open-order and renew-order lists as two tabs of a ViewPager, built when the fragment
 * is first visible, with a toolbar that goes back through the router. The fragments list sets the
 * tab order, and index 0 must stay the OpenOrderFragment: onHiddenChanged casts it to request a
 * reload whenever this screen is shown again.
 */
package com.velletia.camera.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.alibaba.android.arouter.facade.annotation.Route
import com.google.android.material.tabs.TabLayout
import com.wao.common.BaseFragment
import com.velletia.camera.R
import com.velletia.camera.adapter.OrderFragmentAdapter
import datareport.DataReporter

@Route(path = "/qmdr_mine/order_manager")
class OrderManageFragment : BaseFragment() {
    /**
     * The tab titles passed below match this order by position.
     */
    private val fragments = mutableListOf<Fragment>(
        OpenOrderFragment(),
        RenewOrderFragment()
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_manage, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fragments.clear()
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        DataReporter.reportEvent("dd_s")
        val vpCharge = requireView().findViewById<ViewPager>(R.id.vp_charge)
        vpCharge.adapter = OrderFragmentAdapter(
            childFragmentManager,
            fragments,
            listOf("开通管理", "续费管理")
        )
        // Passing false keeps the TabLayout from rebuilding its tabs when the adapter's data
        // changes.
        requireView().findViewById<TabLayout>(R.id.tl_charge).setupWithViewPager(vpCharge, false)
        requireView().findViewById<TabLayout>(R.id.tl_charge).getTabAt(0)?.select()
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    router.back()
                }
            })
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Calls requestPage with the open tab's current page and refreshType, so that tab fetches
        // again without resetting its paging.
        if (!hidden) {
            (fragments[0] as OpenOrderFragment).requestPage()
        }
    }
}
