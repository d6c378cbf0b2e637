/*
 * Shows one category's templates in a two-column grid fed by TemplateApi.getTemplateList.
 * onViewCreated replaces the list with the first 10, and reaching the bottom appends the next 10.
 * A tap stores the item in templateInfo and opens the single-photo gallery, and PickResultCallback
 * later reads that field, so the tap must be recorded before the gallery opens. The title is read
 * lazily from the arguments, which the secondary constructor fills.
 */
package com.velletia.camera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.decoration.GridSpacingItemDecoration
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.wao.common.BaseFragment
import com.wao.common.utils.ScreenUtils
import com.velletia.camera.api.TemplateApi
import com.velletia.camera.core.data.template.TemplateInfo
import com.velletia.camera.core.data.template.TitleInfo
import com.velletia.camera.utils.ImageEngineProvider
import configs.Constants
import configs.FKUtils

/**
 * The templates of one home title, a page of 10 at a time (the next page loads when the list is
 * scrolled to its end). Tapping one picks a photo and opens the cut-out with that template, for
 * a VIP or in try mode; anyone else goes to the VIP page (source 3), as HomeFragment's frame entry.
 * The title travels in the arguments, so the system can re-create the fragment.
 */
class HomeListFragment() : BaseFragment() {
    constructor(titleInfo: TitleInfo) : this() {
        arguments = Bundle().apply { putSerializable("titleInfo", titleInfo) }
    }

    /**
     * Read on first use, in onViewCreated; requireArguments throws when the fragment was built by
     * the no-argument constructor and never given arguments.
     */
    private val titleInfo by lazy { requireArguments().getSerializable("titleInfo") as TitleInfo }
    /**
     * Created with the fragment, so it outlives a destroyed view; onViewCreated refills it each
     * time a view is made.
     */
    private val templateAdapter = SavePictureFragment.TemplateAdapter(R.layout.item_template_view)
    /**
     * Null until the first tap; a cancelled pick leaves the last tapped item in place.
     */
    private var templateInfo: TemplateInfo? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = GridLayoutManager(context, 2)
            addItemDecoration(GridSpacingItemDecoration(2, ScreenUtils.dpToPxInt(10f), false))
            adapter = templateAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Runs on every scroll event that leaves the grid at its bottom
                // (canScrollVertically(1) false) and appends whatever page comes back.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // null once the title has no more pages.
                    if (!recyclerView.canScrollVertically(1)) TemplateApi.getTemplateList(titleInfo, 10, false)?.let { templateAdapter.addData(it) }
                }
            })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // isAll starts the title's paging again from its first page.
        templateAdapter.setNewData(TemplateApi.getTemplateList(titleInfo, 10, true))
        templateAdapter.setOnItemClickListener { _, _, position ->
            templateInfo = templateAdapter.getItem(position)
            // Single selection with compression on, so onResult can read the compressed path of
            // the only item.
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineProvider.engine())
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(false)
                .isCompress(true)
                .isWeChatStyle(true)
                .forResult(PickResultCallback())
        }
    }

    private inner class PickResultCallback : OnResultCallbackListener<LocalMedia> {
        override fun onResult(result: MutableList<LocalMedia>) {
            // An empty result changes nothing and opens no page.
            if (result.isEmpty()) return
            // The try check with 3 comes before the VIP check: when it passes, the cut-out opens
            // with isTry true even for a VIP, and a VIP outside try mode gets isTry false.
            val isTry = FKUtils.getFKTry(3)
            if (isTry || Constants.isVip()) {
                router.push("/qmdr_mine/cutout_img", mapOf("templateInfo" to templateInfo,
                    "imgLocalPath" to result[0].compressPath, "pageSource" to 1, "isTry" to isTry))
            } else {
                router.push("/qmdr_mine/vip", mapOf("source" to 3))
            }
        }

        override fun onCancel() {}
    }
}
