/*
 * Shows a previously generated image from the app's "generate_result_img" folder and a two-column
 * grid of up to 10 random templates beneath it. Tapping a template stores it, sends an analytics
 * event and opens a single-image gallery picker. The picked photo's compressed path and the stored
 * template are then routed to the cutout page, or to the VIP page when this is not a trial and the
 * user is not VIP. Setup runs once on first visibility in a fixed order: initView creates the
 * lateinit adapter, initData fills it, and bindListeners attaches its click handler. Every event
 * uses the prefix chosen by pageSource, and values other than 1 or 2 send nothing.
 */
package com.velletia.camera

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.decoration.GridSpacingItemDecoration
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.wao.common.BaseFragment
import com.wao.common.utils.LogUtils
import com.wao.common.utils.ScreenUtils
import com.velletia.camera.api.TemplateApi
import com.velletia.camera.core.data.template.TemplateInfo
import com.velletia.camera.utils.ImageEngineProvider
import configs.Constants
import configs.load
import datareport.DataReporter
import java.io.File
import kotlin.jvm.JvmField

@Route(path = "/qmdr_mine/save_img")
class SavePictureFragment : BaseFragment() {
    /**
     * Log tag used by the image-path debug lines in initView.
     */
    val TAG = "SavePicFragment"

    private lateinit var templateAdapter: TemplateAdapter
    /**
     * Set on each template tap before the picker opens, and read with a non-null assertion in the
     * picker callback.
     */
    private var templateInfo: TemplateInfo? = null

    @JvmField
    @Autowired
    var fileName: String = ""

    /**
     * Injected by the router. 1 selects the "mt_sa" event prefix and 2 selects "md_sa". Any other
     * value, including the default -1, suppresses every report on this page.
     */
    @JvmField
    @Autowired
    var pageSource: Int = -1

    /**
     * When true, a picked photo goes straight to the cutout page and the VIP check is skipped.
     */
    @JvmField
    @Autowired
    var isTry: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_save_picture, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Reports the show event ("s") before building the UI. The three setup calls must stay in this
     * order, because the two later ones touch templateAdapter, which initView assigns.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        when (pageSource) {
            1 -> {
                DataReporter.report("mt_sa", "s")
            }
            2 -> {
                DataReporter.report("md_sa", "s")
            }
        }
        initView()
        initData()
        bindListeners()
    }

    private fun initView() {
        val file = File(context?.getExternalFilesDir("")?.toString() ?: "", "generate_result_img")
        LogUtils.tag(TAG).d("${file.absolutePath}")
        // The bitmap is decoded only when the folder exists. Otherwise iv_example keeps whatever
        // its layout defines.
        if (file.exists()) {
            val bitmap =
                BitmapFactory.decodeFile(
                    File(
                        file.toString(),
                        fileName
                    ).absolutePath
                )
            LogUtils.tag(TAG).d("${File(file.toString(), fileName).absolutePath}")
            requireView().findViewById<ImageView>(R.id.iv_example).setImageBitmap(bitmap)
        }
        // Must run before initData and bindListeners, which both use this lateinit adapter.
        templateAdapter = TemplateAdapter(R.layout.item_template_view)
        val lm = GridLayoutManager(requireView().findViewById<RecyclerView>(R.id.rv_template).context, 2)
        requireView().findViewById<RecyclerView>(R.id.rv_template).apply {
            this.layoutManager = lm
            this.adapter = templateAdapter
        }

        // The span count of 2 matches the GridLayoutManager. The 10dp gap is converted to pixels
        // for the current screen.
        requireView().findViewById<RecyclerView>(R.id.rv_template).addItemDecoration(
            GridSpacingItemDecoration(
                2,
                ScreenUtils.dpToPxInt(10f),
                false
            )
        )
    }

    private fun initData() {
        // With no title the 10 templates are picked at random, so they can differ on each first
        // visibility.
        val templateListAtRandom = TemplateApi.getTemplateList(null, 10, true)
        // setNewData replaces any earlier list instead of appending to it.
        templateAdapter.setNewData(templateListAtRandom)
    }

    private fun bindListeners() {
        // Toolbar back reports action "3", the same event onBackPressed sends, so both ways out
        // are counted alike.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            router.back()
            when (pageSource) {
                1 -> {
                    DataReporter.report("mt_sa", "c", "3")
                }
                2 -> {
                    DataReporter.report("md_sa", "c", "3")
                }
            }
        }

        // The continue button reports action "1" and then leaves the page the same way the toolbar
        // does.
        requireView().findViewById<TextView>(R.id.btn_goon_make).setOnClickListener {
            when (pageSource) {
                1 -> {
                    DataReporter.report("mt_sa", "c", "1")
                }
                2 -> {
                    DataReporter.report("md_sa", "c", "1")
                }
            }
            router.back()
        }


        // The tapped template is kept in templateInfo and reported as action "2" with its title,
        // subtitle and name before the picker opens. That order matters because the picker
        // callback dereferences templateInfo.
        templateAdapter.setOnItemClickListener { _, _, position ->
            templateInfo = templateAdapter.getItem(position)

            when (pageSource) {
                1 -> {
                    DataReporter.reportTemplate(
                        "mt_sa",
                        "c",
                        "2",
                        templateInfo?.title,
                        templateInfo?.subTitle,
                        templateInfo?.templateName
                    )
                }
                2 -> {
                    DataReporter.reportTemplate(
                        "md_sa",
                        "c",
                        "2",
                        templateInfo?.title,
                        templateInfo?.subTitle,
                        templateInfo?.templateName
                    )
                }
            }
            openGallery5()
        }
    }


    /**
     * Opens the picker for images only, one at a time. With single direct return off, the user
     * confirms the choice instead of returning on tap. Compression is enabled, and the result
     * handler reads compressPath.
     */
    private fun openGallery5() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(ImageEngineProvider.engine())
            .selectionMode(PictureConfig.SINGLE)
            .isSingleDirectReturn(false)
            .isCompress(true)
            .isWeChatStyle(true)
            .forResult(PictureResultListener())
    }

    /**
     * An inner class so the callback can read templateInfo, isTry and router from the fragment.
     */
    private inner class PictureResultListener : OnResultCallbackListener<LocalMedia> {
        @SuppressLint("LogNotTimber")
        override fun onResult(result: MutableList<LocalMedia>) {
            // An empty result does nothing. Only the first item is used, which matches single
            // selection mode.
            if (result.size > 0) {
                val path: String = result[0].compressPath
                LogUtils.tag("Path").d(path)

                //跳转抠图页面
                if (!isTry) {
                    // Routing by case: isTry true goes to cutout; isTry false with VIP goes to
                    // cutout; isTry false without VIP goes to the VIP page with source 3. Cutout
                    // always receives pageSource 4.
                    if (Constants.isVip()) {
                        router.push(
                            "/qmdr_mine/cutout_img",
                            mapOf(
                                "templateInfo" to templateInfo!!,
                                "imgLocalPath" to path,
                                "pageSource" to 4
                            )
                        )
                    } else {
                        router.push("/qmdr_mine/vip", mapOf("source" to 3))
                    }
                } else {
                    router.push(
                        "/qmdr_mine/cutout_img",
                        mapOf(
                            "templateInfo" to templateInfo!!,
                            "imgLocalPath" to path,
                            "pageSource" to 4
                        )
                    )
                }
            }
        }

        /**
         * Cancelling the picker leaves the user on this page and keeps templateInfo as it is.
         */
        override fun onCancel() {
        }
    }

    /**
     * Binds one TemplateInfo per grid cell. card_view is hidden in every cell, the image loads
     * from resultUrl through the configs load extension, and the caption shows templateName.
     */
    class TemplateAdapter(layoutResId: Int) :
        BaseQuickAdapter<TemplateInfo, BaseViewHolder>(layoutResId) {
        override fun convert(helper: BaseViewHolder, item: TemplateInfo) {
            val template = helper.getView<ImageView>(R.id.img_template)
            val cardView = helper.getView<CardView>(R.id.card_view)
            cardView.visibility = View.GONE
            template.load(item.resultUrl)
            helper.setText(R.id.tv_title, item.templateName)
        }
    }

    /**
     * Reports the same action "3" as the toolbar, then returns the base class result, so the base
     * class still decides whether the press is consumed.
     */
    override fun onBackPressed(): Boolean {
        when (pageSource) {
            1 -> {
                DataReporter.report("mt_sa", "c", "3")
            }
            2 -> {
                DataReporter.report("md_sa", "c", "3")
            }
        }
        return super.onBackPressed()
    }

}
