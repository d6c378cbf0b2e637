/*
 * Shows a paged list of opened orders inside a pull-to-refresh layout, fetched through
 * PayViewModel. Refresh and load-more both set pageInfo and refreshType first and then call
 * requestPage. The single orderOpenList observer reads refreshType to decide whether the arriving
 * page replaces or extends the adapter data. Each row offers two child clicks: one opens the
 * refund route for an order whose refund status is 0, the other copies a fixed contact address to
 * the clipboard. Setup waits until the fragment is first visible, and every view is looked up from
 * requireView().
 */
package com.velletia.camera.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wao.common.BaseActivity
import com.wao.common.BaseFragment
import com.velletia.camera.R
import com.velletia.camera.adapter.OpenOrderListAdapter
import com.velletia.camera.core.data.OrderOpenInfo
import com.velletia.camera.mine.viewmodule.PayViewModel
import configs.Constants
import datareport.DataReporter
import entity.PageInfo
import enum_.RefreshType

class OpenOrderFragment : BaseFragment() {
    private val viewModel by lazy { ViewModelProviders.of(this).get(PayViewModel::class.java) }
    /**
     * Starts as REFRESH so the first page requested from initData replaces the adapter contents;
     * only the refresh and load-more listeners change it.
     */
    private var refreshType = RefreshType.REFRESH
    /**
     * Holds the page number that requestPage sends; onRefresh resets it and onLoadMore advances
     * it.
     */
    private val pageInfo = PageInfo()
    private val orderListAdapter by lazy {
        OpenOrderListAdapter()
    }


    /**
     * The first request goes out before the observer is attached; LiveData hands its latest value
     * to a new observer, so the first page still reaches it.
     */
    private fun initData() {
        requestPage()
        viewModel.orderOpenList.observe(this, Observer<List<OrderOpenInfo>?> {
            when {
                // A null or empty first page both show the empty-record label and hide the list; a
                // null or empty load-more page keeps it.
                null == it && refreshType == RefreshType.REFRESH -> {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_empty_record).visibility = View.VISIBLE
                    requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).visibility = View.GONE
                }
                it != null && it.size > 0 -> {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_empty_record).visibility = View.GONE
                    requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).visibility = View.VISIBLE
                    // Only the last item of the page just received is marked, before the page
                    // reaches the adapter.
                    it[it.size - 1].isEnd = true
                    when (refreshType) {
                        RefreshType.REFRESH -> orderListAdapter.replaceData(it)
                        RefreshType.LOADMORE -> orderListAdapter.addData(it)
                        else -> {}
                    }
                    // a full page of 100 items means more may follow
                    requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setEnableLoadMore(it.size == 100)
                }
                // Reached only for a non-null empty list, because the null REFRESH case and the
                // non-empty case match first; a load-more that brings nothing matches no branch
                // and leaves the list as it is.
                refreshType == RefreshType.REFRESH -> {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_empty_record).visibility = View.VISIBLE
                    requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).visibility = View.GONE
                }
            }
            // Both indicators are stopped on every emission, whichever request caused it, so no
            // spinner is left running after an empty or null page.
            requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).finishRefresh()
            requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).finishLoadMore()
        })
    }


    private fun initRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_open_record)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.adapter = orderListAdapter
        // Only these two ids are registered, so the else branch below handles copy_email.
        orderListAdapter.addChildClickViewIds(R.id.copy, R.id.copy_email)
        orderListAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.copy) {
                // Each field is read through a nullable cast and ?., so a null item gives null
                // fields and the route below is skipped.
                val orderId = (adapter.getItem(position) as OrderOpenInfo?)?.id
                val orderNo = (adapter.getItem(position) as OrderOpenInfo?)?.order_no
                val orderMoney = (adapter.getItem(position) as OrderOpenInfo?)?.order_money
                val refundStatus = (adapter.getItem(position) as OrderOpenInfo?)?.apply_refund_status
                // The refund page opens only when apply_refund_status equals 0 and the id, order
                // number and amount are all non-null; otherwise the tap does nothing.
                if (refundStatus == 0) {
                    if (null != orderNo && null != orderMoney && null != orderId) {
                        DataReporter.reportEvent("dd_c")
                        router.push(
                            "/qmdr_mine/refund",
                            mapOf("order" to orderNo, "money" to orderMoney, "orderId" to orderId)
                        )
                    }
                }
            } else {
                // The clipboard service comes from BaseActivity.getActivity(), not from this
                // fragment's context.
                val myClipboard =
                    BaseActivity.getActivity()?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Constants.PACKAGE_NAME serves only as the clip label; the copied text is the
                // fixed address.
                myClipboard.setPrimaryClip(ClipData.newPlainText(Constants.PACKAGE_NAME, "service@mail.example"))
                toast("复制QQ号成功")
            }
        }
    }

    /**
     * Sends whatever page pageInfo holds at the moment, so callers set pageInfo and refreshType
     * before calling it.
     */
    fun requestPage() {
        viewModel.loadOrderOpenList(pageInfo.page)
    }

    fun initView() {
        initRecyclerView()
        // Pull-to-refresh and load-more only run with a header and a footer.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setRefreshHeader(ClassicsHeader(requireContext())).setRefreshFooter(ClassicsFooter(requireContext()))
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                pageInfo.reset()
                refreshType = RefreshType.REFRESH
                // Load-more is turned back on here because the observer turns it off after any
                // page shorter than 100 items, such as a 40-item page.
                requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setEnableLoadMore(true)
                requestPage()
            }
        })
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(it: RefreshLayout) {
                    // pageInfo advances before the request, so the page sent is the next one and
                    // its LOADMORE result is appended.
                    pageInfo.nextPage()
                    refreshType = RefreshType.LOADMORE
                    requestPage()
                }
            })
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_open_record, container, false)
    }

    /**
     * initView must run before initData, because the observer touches the refresh layout and
     * adapter that initView sets up on the inflated view.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initView()
        initData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
