/*
 * Shows a two-column grid of dress templates split over two tabs, with the data loaded through
 * PayViewModel. On first visibility the fragment starts the load and observes it, then builds the
 * grid, then wires the refresh layout, item clicks and tab clicks. The observer caches the whole
 * response in dressBeanList and copies the videos of the current tab's first level2 group into
 * dressInfoList, the list the adapter shows. Tab clicks rebuild dressInfoList from that cache
 * without loading again. Tapping an item routes to the clothing-change screen with the current
 * list and the tapped position.
 */
package com.jl.module_camera

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velletia.camera.VipEnterClickListener
import com.velletia.camera.core.data.DressInfo
import com.velletia.camera.mine.viewmodule.PayViewModel
import com.luck.picture.lib.decoration.GridSpacingItemDecoration
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.zm.common.BaseFragment
import com.zm.common.utils.LogUtils
import com.zm.common.utils.ScreenUtils
import com.zm.sport_zy.bean.DressBean
import datareport.ReportHelper

/**
 * Registered with ARouter under this path, so the fragment can be created by route name.
 */
@Route(path = "/funny_pic/qmdr_dress")
class DressFragment : BaseFragment() {

    /**
     * Created on first access and scoped to this fragment, so observeData and reloadData both use
     * the same view model and the same observed list.
     */
    private val payViewModelLazy by lazy {
        ViewModelProviders.of(this).get(
            PayViewModel::class.java
        )
    }
    /**
     * Selected tab, 0 or 1, which picks the response entry that feeds the grid; only the two tab
     * click handlers change it.
     */
    var tabIndex: Int = 0

    private val payViewModel: PayViewModel
        get() {
            return payViewModelLazy
        }

    /**
     * Assigned in initView, and setupListeners reads it, so initView must run before
     * setupListeners.
     */
    lateinit var dressAdapter: DressAdapter

    /**
     * Items currently in the grid; the adapter is handed this list, and item clicks index into it
     * by adapter position.
     */
    var dressInfoList: java.util.ArrayList<DressInfo> = ArrayList()
    /**
     * Last full response from the observer, kept so a tab switch can refill the grid without
     * another load.
     */
    var dressBeanList: MutableList<DressBean> = ArrayList()

    /**
     * Builds the grid with two columns and 10dp spacing between cells; the false flag leaves out
     * spacing on the outer edges.
     */
    private fun initView() {
        LogUtils.tag("initView").d("******InitView")
        dressAdapter = DressAdapter(R.layout.item_dress_view)
        requireView().findViewById<RecyclerView>(R.id.rv_dress).apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = dressAdapter
            addItemDecoration(
                GridSpacingItemDecoration(
                    2, ScreenUtils.dpToPxInt(10F), false
                )
            )
        }
        dressAdapter.setNewData(dressInfoList)

        requireView().findViewById<ImageView>(R.id.btn_enter_vip).setOnClickListener(VipEnterClickListener)
    }


    /**
     * Starts a load, then observes the result with the fragment as lifecycle owner. Each non-empty
     * emission replaces both the shown list and the cached response, while null or empty emissions
     * leave the grid as it is.
     */
    private fun observeData() {
        payViewModel.loadDressList()
        payViewModel.getDressList().observe(this, Observer { infoData ->
            infoData?.let {
                if (!infoData.isNullOrEmpty()) {
                    dressInfoList.clear()
                    // Expects infoData to hold an entry at tabIndex with at least one level2 item;
                    // otherwise get throws.
                    val dressBean2 = infoData!!.get(tabIndex).level2.get(0)
                    // Only the first level2 group of the tab is shown; with tabIndex 1 the grid
                    // gets infoData[1].level2[0].videos.
                    dressInfoList.addAll(dressBean2.videos)
                    dressAdapter.replaceData(dressInfoList)
                    dressBeanList.clear()
                    dressBeanList.addAll(infoData)
                }
            }
        })
    }

    /**
     * Binds each DressInfo to one cell by loading image_url into img_template and putting name
     * into tv_title.
     */
    class DressAdapter(layoutResId: Int) :
        BaseQuickAdapter<DressInfo, BaseViewHolder>(layoutResId) {

        /**
         * Applied to static bitmaps directly and, wrapped in WebpDrawableTransformation, to
         * animated WebP frames, so both kinds of image scale the same way.
         */
        var transformation: Transformation<Bitmap> = CenterInside()
        override fun convert(helper: BaseViewHolder, item: DressInfo) {
            with(helper){
                val imageView = getView<ImageView>(R.id.img_template)
                // optionalTransform applies each transformation only to resources it can handle,
                // so an image of the other kind still loads.
                Glide.with(context)
                    .load(item.image_url)
                    .optionalTransform(transformation)
                    .optionalTransform(
                        WebpDrawable::class.java,
                        WebpDrawableTransformation(
                            transformation
                        )
                    )
                    .addListener(WebpLoopListener())
                    .into(imageView)
                LogUtils.tag("homeList").d(item.image_url)
                setText(R.id.tv_title, item.name)
            }

        }



        /**
         * Makes loaded animated WebP images repeat. Both callbacks return false, so Glide still
         * puts the image or the error on the target as usual.
         */
        internal class WebpLoopListener : RequestListener<Drawable> {
            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean,
            ): Boolean {
                if (resource is WebpDrawable) {
                    // -1 makes the animation loop endlessly
                    resource.setLoopCount(-1)
                }
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean,
            ): Boolean {
                return false
            }
        }


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The view is not attached here; attachToRoot is false and the fragment machinery adds it
        // to container.
        return inflater.inflate(R.layout.fragment_dress, container, false)
    }

    /**
     * Runs once. observeData comes first so the load starts early, and initView precedes
     * setupListeners because the listeners need dressAdapter and the inflated views.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        ReportHelper.report("s")
        observeData()
        initView()
        setupListeners()
    }

    /**
     * Reports again each time the fragment is shown after being hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {

        } else {
            ReportHelper.report("s")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Sets the header and footer of the refresh layout and wires pull-to-refresh, load-more, item
     * clicks and the two tab buttons.
     */
    private fun setupListeners() {

        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setRefreshHeader(ClassicsHeader(requireContext()))
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setRefreshFooter(ClassicsFooter(requireContext()))
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(it: RefreshLayout) {
                    reloadData()
                }


            })

        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener {

            // Load-more does no paging here; it only ends the footer's loading state.
            override fun onLoadMore(it: RefreshLayout) {
                finishRefreshing()
            }
        })

        // Sends the whole current list together with the tapped index, not just the tapped item.
        dressAdapter.setOnItemClickListener { adapter, view, position ->
            ReportHelper.report(
                "c", "", dressInfoList[position].name
            )
            router.push(
                "/funny_pic/change_clothing",
                mapOf(
                    "data" to dressInfoList,
                    "position" to position
                )
            )
        }

        val tv1: RelativeLayout = requireView().findViewById(R.id.tab1)
        tv1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the tab that is already selected does nothing.
                if (tabIndex == 0) {

                } else {
                    tabIndex = 0
                    updateTabStyles()
                    dressInfoList.clear()
                    // Reads the cached response; before it has arrived the grid stays empty and
                    // the observer fills it for this tab.
                    dressBeanList.getOrNull(tabIndex)?.let { dressInfoList.addAll(it.level2.get(0).videos) }
                    dressAdapter.replaceData(dressInfoList)
                }
            }
        })

        val tv2: RelativeLayout = requireView().findViewById(R.id.tab2)
        tv2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (tabIndex == 1) {

                } else {
                    // Same steps as tab 0: restyle the tabs, then refill the grid from the cached
                    // response for index 1.
                    tabIndex = 1
                    updateTabStyles()
                    dressInfoList.clear()
                    dressBeanList.getOrNull(tabIndex)?.let { dressInfoList.addAll(it.level2.get(0).videos) }
                    dressAdapter.replaceData(dressInfoList)
                }
            }
        })
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun finishRefreshing() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun reloadData() {
        LogUtils.tag("homeList").d("refresh")

            payViewModel.loadDressList()
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
    }

    /**
     * Bolds the selected tab's name, shows only that tab's indicator image and reports which tab
     * was chosen, "1" or "2".
     */
    private fun updateTabStyles() {
        if (tabIndex == 0) {
            ReportHelper.report("s_1", "1")
            requireView().findViewById<TextView>(R.id.tab_name1).setTypeface(null, Typeface.BOLD)
            requireView().findViewById<TextView>(R.id.tab_name2)
                .setTypeface(null, Typeface.NORMAL)

            val selectTab1: ImageView = requireView().findViewById(R.id.tab_select1)
            selectTab1.visibility = View.VISIBLE

            val selectTab2: ImageView = requireView().findViewById(R.id.tab_select2)
            selectTab2.visibility = View.INVISIBLE
        } else {
            ReportHelper.report("s_1", "2")
            requireView().findViewById<TextView>(R.id.tab_name2).setTypeface(null, Typeface.BOLD)
            requireView().findViewById<TextView>(R.id.tab_name1)
                .setTypeface(null, Typeface.NORMAL)

            val selectTab2: ImageView = requireView().findViewById(R.id.tab_select2)
            selectTab2.visibility = View.VISIBLE

            val selectTab1: ImageView = requireView().findViewById(R.id.tab_select1)
            selectTab1.visibility = View.INVISIBLE
        }
    }


}
