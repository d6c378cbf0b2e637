/*
 * Shows a paged list of messages under pull-to-refresh, loaded through a view model and shown by a
 * list adapter. When the fragment is first shown, it wires the toolbar, list and refresh
 * listeners, then requests the first page and observes the view model's message list. Each gesture
 * sets refreshType and the page counter before calling loadData, and the single observer reads
 * refreshType to decide whether a result replaces or extends the adapter's data.
 */
package com.velletia.camera.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.android.arouter.facade.annotation.Route
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wao.common.BaseFragment
import com.velletia.camera.R
import com.velletia.camera.adapter.MessageListAdapter
import com.velletia.camera.mine.viewmodule.PayViewModel

import entity.PageInfo

import enum_.RefreshType

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

@Route(path = "/qmdr_mine/message")
class MessageFragment : BaseFragment() {
    /**
     * Created on first access and scoped to this fragment, so all loads and the observer share one
     * instance.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(PayViewModel::class.java) }
    /**
     * Shared by the listeners and the observer, and it must be set before loadData. It starts as
     * REFRESH so the first page replaces the list.
     */
    private var refreshType: RefreshType = RefreshType.REFRESH
    private val pageInfo = PageInfo();
    /**
     * These getters call requireView on every access, so they throw if used before the view is
     * created or after it is destroyed.
     */
    private val tv_empty_record get() = requireView().findViewById<View>(R.id.tv_empty_record)
    private val refresh_view get() = requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view)
    private val rv_open_record get() = requireView().findViewById<RecyclerView>(R.id.rv_open_record)
    private val toolbar get() = requireView().findViewById<Toolbar>(R.id.toolbar)
    private val adapter: MessageListAdapter by lazy {
        MessageListAdapter()
    }
    private fun initData() {
        loadData()
        viewModel.getMessageList().observe(this, Observer {
            // A null or empty first page shows the empty-record view and hides the list; a null or
            // empty load-more page keeps the list.
            if (it == null && refreshType == RefreshType.REFRESH) {
                tv_empty_record.visibility = View.VISIBLE
                refresh_view.visibility = View.GONE
            } else if (it != null && it.size > 0) {
                tv_empty_record.visibility = View.GONE
                refresh_view.visibility = View.VISIBLE
                // REFRESH swaps in the new page, while LOADMORE appends it after the rows already
                // shown.
                when (refreshType) {
                    RefreshType.REFRESH -> {
                        adapter.replaceData(it)
                    }
                    RefreshType.LOADMORE -> {
                        adapter.addData(it)
                    }
                }
                // A full page of 100 items means more may follow
                refresh_view.setEnableLoadMore(it.size == 100)
            } else if (refreshType == RefreshType.REFRESH) {
                tv_empty_record.visibility = View.VISIBLE
                refresh_view.visibility = View.GONE
            }
            // Both run on every result, ending whichever spinner the current gesture started.
            refresh_view.finishRefresh()
            refresh_view.finishLoadMore()
        })
    }
    private fun initRecyclerView() {
        rv_open_record.run {
            setHasFixedSize(true)
            layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            isNestedScrollingEnabled = false
            // The qualifier is needed because a bare adapter here would name the RecyclerView's
            // own property.
            adapter = this@MessageFragment.adapter
        }
    }

    fun loadData() {
        // Only the page number is sent, and results come back through the observer in initData.
        viewModel.loadMessageList(pageInfo.page)
    }

    fun initView() {
        toolbar.setNavigationOnClickListener {
            router.back()
        }

        initRecyclerView()
        // Pull-to-refresh and load-more only run with a header and a footer.
        refresh_view.setRefreshHeader(ClassicsHeader(requireContext())).setRefreshFooter(ClassicsFooter(requireContext()))
        refresh_view.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Load-more is turned back on because a short earlier page may have turned it off.
                pageInfo.reset()
                refreshType = RefreshType.REFRESH
                refresh_view.setEnableLoadMore(true)
                loadData()
            }
        })
        refresh_view.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page is advanced before loading, so the request asks for the next page.
                pageInfo.nextPage()
                refreshType = RefreshType.LOADMORE
                loadData()
            }
        })
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        // initView runs first so the adapter and listeners are in place before the first page is
        // requested.
        initView()
        initData()
    }
}
