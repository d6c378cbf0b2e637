/*
 * Shows a two-column grid of dress items, split across two tabs and filled from a list fetched
 * through PayViewModel. Setup waits until the fragment is first visible. It then registers the
 * LiveData observer, builds the grid and its adapter, and wires the refresh and tab listeners, in
 * that order. Each emission is stored whole in dressBeans, and dressList, the list on screen, is
 * refilled from the entry that selectedTab indexes. Tab clicks refill it from dressBeans without a
 * new fetch. Tapping an item reports it and routes onward with the shown list and the tapped
 * index.
 */
package com.velletia.camera

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.decoration.GridSpacingItemDecoration
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wao.common.BaseFragment
import com.wao.common.utils.LogUtils
import com.wao.common.utils.ScreenUtils
import com.velletia.camera.core.data.DressInfo
import com.velletia.camera.mine.viewmodule.PayViewModel
import com.zm.sport_zy.bean.DressBean
import datareport.DataReporter

class MergeFragment : BaseFragment() {
    /**
     * Created on first use, which is the loadDressList call in initData, and scoped to this
     * fragment.
     */
    private val payViewModel by lazy { ViewModelProviders.of(this)[PayViewModel::class.java] }
    /**
     * Only 0 or 1 is ever assigned. It doubles as the index into dressBeans, so each emitted list
     * needs at least selectedTab + 1 entries.
     */
    var selectedTab = 0
    lateinit var dressAdapter: DressAdapter


    /**
     * Cleared and refilled in place, never reassigned, so it stays the same list given to the
     * adapter and to the route.
     */
    var dressList: ArrayList<DressInfo> = arrayListOf()
    /**
     * Keeps the whole last emission so tab switches can rebuild dressList without fetching again.
     */
    var dressBeans = mutableListOf<DressBean>()
    private fun initData() {
        payViewModel.loadDressList()
        payViewModel.getDressList().observe(this, Observer {
            // Null or empty emissions leave the grid and dressBeans as they were. A later
            // emission, for example after a pull-to-refresh, rebuilds both.
            if (it != null && it.isNotEmpty()) {
                dressList.clear()
                // Only the videos of the first level2 entry of the selected tab's bean are shown.
                dressList.addAll(it[selectedTab].level2[0].videos)
                dressAdapter.replaceData(dressList)
                dressBeans.clear()
                dressBeans.addAll(it)
            }
        })
    }

    private fun initView() {
        LogUtils.tag("initView").d("******InitView")
        // Must run before setupListeners, which registers the click listener on this lateinit
        // adapter.
        dressAdapter = DressAdapter(R.layout.item_dress_view)
        val homeList = requireView().findViewById<RecyclerView>(R.id.rv_dress)
        homeList.layoutManager = GridLayoutManager(homeList.context, 2)
        homeList.adapter = dressAdapter
        // The span count of 2 must match the GridLayoutManager above. The spacing is 10 dp, and
        // the third argument is false.
        val space = GridSpacingItemDecoration(2, ScreenUtils.dpToPxInt(10f), false)
        homeList.addItemDecoration(space)
        dressAdapter.setNewData(dressList)
        requireView().findViewById<ImageView>(R.id.btn_enter_vip).setOnClickListener(VipEnterClickListener)

    }

    private fun setupListeners() {

        val smartRefreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        smartRefreshLayout.setRefreshHeader(ClassicsHeader(requireContext()))
        smartRefreshLayout.setRefreshFooter(ClassicsFooter(requireContext()))

        // Finishes the refresh animation right away instead of waiting for data; new items arrive
        // later through the observer in initData.
        smartRefreshLayout.setOnRefreshListener {
            reloadData()
        }
        // Nothing is fetched here; the load-more footer is only closed, so the list never grows
        // past one emission.
        smartRefreshLayout.setOnLoadMoreListener {
            stopRefresh()
        }


        // Sends the whole current dressList together with the tapped index, so the position refers
        // to the tab that is currently shown.
        dressAdapter.setOnItemClickListener { _, _, position ->
            DataReporter.e("c", "", dressList[position].name)
            router.push(
                "/funny_pic/change_clothing", mapOf(
                    "data" to dressList, "position" to position
                )
            )
        }
        requireView().findViewById<RelativeLayout>(R.id.tab1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the tab that is already active does nothing, so no report is sent and
                // the list is not rebuilt.
                if (selectedTab == 0) {
                    return
                }
                selectedTab = 0
                updateTabStyles()
                dressList.clear()
                // selectedTab doubles as the index into dressBeans; before the list has arrived the
                // grid stays empty and the observer fills it for this tab.
                dressBeans.getOrNull(selectedTab)?.let { dressList.addAll(it.level2[0].videos) }
                dressAdapter.replaceData(dressList)

            }
        })
        requireView().findViewById<RelativeLayout>(R.id.tab2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Same flow as the first tab, but for index 1 of dressBeans.
                if (selectedTab == 1) {
                    return
                }
                selectedTab = 1
                updateTabStyles()
                dressList.clear()
                dressBeans.getOrNull(selectedTab)?.let { dressList.addAll(it.level2[0].videos) }
                dressAdapter.replaceData(dressList)

            }
        })

    }


    @SuppressLint("NotifyDataSetChanged")
    private fun stopRefresh() {
        val smartRefreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        smartRefreshLayout.finishLoadMore()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun reloadData() {
        LogUtils.tag("homeList").d("refresh")
        payViewModel.loadDressList()
        val smartRefreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        smartRefreshLayout.finishRefresh()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_merge, container, false)
    }

    /**
     * Setup is deferred to the first time the fragment becomes visible. Each later appearance only
     * reports again, through onHiddenChanged.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        DataReporter.e("s")
        initData()
        initView()
        setupListeners()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reports only when the fragment is shown again, not when it is hidden.
        if (hidden.not()) {
            DataReporter.e("s")
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Reports the tab as "1" or "2", one more than selectedTab. It is called only after a real tab
     * change, so each switch sends one report.
     */
    private fun updateTabStyles() {
        val tab1 = requireView().findViewById<TextView>(R.id.tab_name1)
        val tab2 = requireView().findViewById<TextView>(R.id.tab_name2)
        if (selectedTab == 0) {
            DataReporter.e("s_1", "1")
            tab1.setTypeface(null, Typeface.BOLD)
            tab2.setTypeface(null, Typeface.NORMAL)
            requireView().findViewById<ImageView>(R.id.tab_select1).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.tab_select2).visibility = View.INVISIBLE
        } else {
            DataReporter.e("s_1", "2")
            tab2.setTypeface(null, Typeface.BOLD)
            tab1.setTypeface(null, Typeface.NORMAL)
            requireView().findViewById<ImageView>(R.id.tab_select2).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.tab_select1).visibility = View.INVISIBLE
        }
    }

    /**
     * Binds each DressInfo by loading image_url into img_template with Glide and putting its name
     * in tv_title.
     */
    class DressAdapter(@LayoutRes layoutResId: Int) :
        BaseQuickAdapter<DressInfo, BaseViewHolder>(
            layoutResId
        ) {
        override fun convert(helper: BaseViewHolder, item: DressInfo) {
            val rlVideoView = helper.getView<ImageView>(R.id.img_template)
            Glide.with(context).load(item.image_url).into(rlVideoView)
            LogUtils.tag("homeList").d(item.image_url)
            helper.setText(R.id.tv_title, item.name)
        }
    }
}
