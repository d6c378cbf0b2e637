/*
 * Lists the user's renewal orders in a paged list with pull-to-refresh and load-more. Each row can
 * cancel a subscription or copy a contact address. pageInfo and refreshType are the shared state.
 * Refresh and dialog dismissal reset them to the first page with REFRESH, while load-more advances
 * the page with LOADMORE. loadOrders asks PayViewModel for the current page, and the
 * orderRenewList observer reads refreshType to choose between replacing and appending. On first
 * visibility, initView wires the list and refresh layout before initData triggers the first load
 * and registers the observer.
 */
package com.velletia.camera.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wao.common.BaseActivity
import com.wao.common.BaseFragment
import com.velletia.camera.R
import com.velletia.camera.adapter.RenewOrderListAdapter
import com.velletia.camera.component.CancelSubscribeDialog
import com.velletia.camera.core.data.OrderRenewInfo
import com.velletia.camera.mine.viewmodule.PayViewModel
import configs.Constants
import datareport.DataReporter
import entity.PageInfo
import enum_.RefreshType

/**
 *@desc:订阅
 */
class RenewOrderFragment : BaseFragment(){

    /**
     * Scoped to this fragment and created on first use, which is the first loadOrders call.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(PayViewModel::class.java)
    }
    /**
     * Set before each request and read by the observer when data arrives, so a result is treated
     * according to the most recent request type.
     */
    private var refreshType = RefreshType.REFRESH
    private val  pageInfo= PageInfo()
    private val orderListAdapter:RenewOrderListAdapter by lazy {
        RenewOrderListAdapter()
    }
    private fun initRecyclerView(){
        requireView().findViewById<RecyclerView>(R.id.rv_open_record).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL,false)
            isNestedScrollingEnabled = false
            adapter = orderListAdapter
        }
        // Only these two child views fire the listener. Any view other than cancel is handled as
        // the copy action.
        orderListAdapter.addChildClickViewIds(R.id.cancel,R.id.copy_email)
        orderListAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                if (view.id== R.id.cancel){
                    val ed= CancelSubscribeDialog(this@RenewOrderFragment, context = requireActivity() )
                    ed.setSubscribeStatus(true)
                    // The clicked item and its id must be non-null; the double-bang throws
                    // otherwise.
                    ed.setId((adapter.getItem(position) as OrderRenewInfo?)!!.id!!)
                    ed.setSource(2)
                    ed.show()
                    ed.setOnDismissListener {
                        // Dismissing the dialog reloads the list from the first page, whether or
                        // not anything was cancelled.
                        pageInfo.reset()
                        refreshType = RefreshType.REFRESH
                        loadOrders()
                    }
                    DataReporter.reportEventWithValue("st_ccl","2")
                }else{
                    val myClipboard = BaseActivity.getActivity()?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The package-name constant serves only as the clip's label. The copied text
                    // is the fixed address.
                    val myClip = ClipData.newPlainText(Constants.PACKAGE_NAME, "contact@mail.example")
                    myClipboard.setPrimaryClip(myClip)
                    toast("复制QQ号成功")
                }
            }

        })
    }
    private fun initData(){
        loadOrders()
        // The fragment itself is the lifecycle owner, so updates are delivered only while the
        // fragment is started.
        viewModel.orderRenewList.observe(this, Observer {
            // A null or empty first page shows the empty-record view and hides the list; a null or
            // empty load-more page keeps it. The adapter data is left untouched in these cases.
            if(it==null&&refreshType == RefreshType.REFRESH){
                requireView().findViewById<TextView>(R.id.tv_empty_record).apply {
                    visibility=View.VISIBLE
                }
                requireView().findViewById<ViewGroup>(R.id.refresh_view).apply {
                    visibility=View.GONE
                }
            }else if (it != null && it.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tv_empty_record).apply {
                    visibility=View.GONE
                }
                requireView().findViewById<ViewGroup>(R.id.refresh_view).apply {
                    visibility=View.VISIBLE
                }
                // Each page's last item is flagged with isEnd = true before the page reaches the
                // adapter. With LOADMORE, earlier pages keep the flag on their own last item.
                it[it.size - 1].isEnd = true
                when (refreshType) {
                    RefreshType.REFRESH -> orderListAdapter.replaceData(it)
                    RefreshType.LOADMORE -> orderListAdapter.addData(it)
                    else -> {}
                }
                // Load-more stays on only when a page returns exactly 100 items, treating a full
                // page as a sign that more may follow. For example, 100 items keeps it on and 37
                // turns it off.
                requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setEnableLoadMore(it.size == 100)
            }else if (refreshType == RefreshType.REFRESH) {
                requireView().findViewById<TextView>(R.id.tv_empty_record).apply {
                    visibility=View.VISIBLE
                }
                requireView().findViewById<ViewGroup>(R.id.refresh_view).apply {
                    visibility=View.GONE
                }
            }
            // Both finish calls run on every emission, ending whichever indicator is active,
            // including after an empty result.
            requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).finishRefresh()
            requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).finishLoadMore()
        })
    }

    /**
     * Returns nothing. The page arrives later through the orderRenewList observer.
     */
    fun loadOrders() {
        viewModel.loadOrderRenewList(pageInfo.page)
    }
    fun initView(){
        initRecyclerView()
        // Pull-to-refresh and load-more only run with a header and a footer.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setRefreshHeader(ClassicsHeader(requireContext())).setRefreshFooter(ClassicsFooter(requireContext()))
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setOnRefreshListener {
            pageInfo.reset()
            refreshType = RefreshType.REFRESH
            // Re-enables load-more, because a previous short page may have turned it off.
            requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setEnableLoadMore(true)
            loadOrders()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_view).setOnLoadMoreListener {
            // The page is advanced before the request and is not stepped back if that page comes
            // back empty.
            pageInfo.nextPage()
            refreshType = RefreshType.LOADMORE
            loadOrders()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_renew_record,container,false)
    }
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initView()
        initData()
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
