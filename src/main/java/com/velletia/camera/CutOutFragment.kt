/*
 * Cuts a person out of a photo and composes the result with a template's foreground and background
 * layers. On first visibility the fragment builds its two horizontal lists and a dialog, then uses
 * the routed template's firstLevelId to pick a template group and a source photo. It runs the
 * cutout on a worker thread and posts the result back to the view, then wires the clicks. Picking
 * a template fetches its detail and reloads the layer images, while picking a subtitle only
 * scrolls the template list. Once a cut-out bitmap exists, back navigation goes through a tips
 * dialog whose recorded action decides between saving, leaving or staying.
 */
package com.velletia.camera

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.sdks.layeredimageview.LayeredImageViewContainer
import com.wao.common.BaseFragment
import com.wao.common.router.KueRouter
import com.wao.common.utils.LogUtils
import com.wao.common.utils.ToastUtils
import com.velletia.camera.api.TemplateApi
import com.velletia.camera.component.TipsDialog
import com.velletia.camera.core.data.template.SubTitleInfo
import com.velletia.camera.core.data.template.TemplateDetailInfo
import com.velletia.camera.core.data.template.TemplateInfo
import com.velletia.camera.utils.ImageEngineProvider
import com.velletia.camera.utils.ImageSaver

import configs.load

import datareport.DataReporter

import java.io.File

import kotlin.jvm.JvmField

@Route(path = "/qmdr_mine/cutout_img")
class CutOutFragment : BaseFragment() {

    /**
     * Set in initData and read by populateAdapters and indexOfSubTitle, so neither may run before
     * initData assigns it.
     */
    private lateinit var subInfo: TemplateApi.TemplateGroup
    /**
     * Detail of the template currently applied. It is assigned in populateAdapters only when the
     * group has templates, and again on each template click, always before loadLayerImages reads
     * it.
     */
    private lateinit var templateDetailInfo: TemplateDetailInfo
    /**
     * Created in initView; bindListeners attaches its dismiss listener, so initView must run
     * first.
     */
    private lateinit var tipsDialog: TipsDialog

    private lateinit var subTitleAdapter: SubTitleAdapter
    private lateinit var subTemplateAdapter: SubTemplateAdapter

    /**
     * Its firstLevelId picks the photo source in initData, with null counting as 0 and so taking
     * the ordinary branch. A template click replaces it with the picked item.
     */
    @Autowired
    @JvmField
    var templateInfo: TemplateInfo? = null

    /**
     * When true, template clicks open the membership route instead of applying the template.
     */
    @Autowired
    @JvmField
    var isTry:Boolean=false

    /**
     * Photo path for the non-camera branches of initData; if no file exists there, no cutout
     * starts.
     */
    @Autowired
    @JvmField
    var imgLocalPath: String = ""

    /**
     * Person layer from the last successful cutout. Non-null means there is work to save, which
     * sends back navigation through tipsDialog and lets saveResult proceed.
     */
    private var cutoutBitmap: Bitmap? = null

    /**
     * Sent with almost every report, and the back button uses it to choose a destination (1 or 2,
     * 3, or anything else).
     */
    @Autowired
    @JvmField
    var pageSource: Int=-1

    @SuppressLint("SuspiciousIndentation")
    private fun initData() {
        // Int.MAX_VALUE marks the camera case, where the photo comes from the app's own capture
        // folder instead of imgLocalPath.
        if (Int.MAX_VALUE == (templateInfo?.firstLevelId ?: 0)) {
            mode=3

            subInfo=  TemplateApi.getTemplateGroup(null, 6)

            // The source is the last photo taken (its name is kept in ImageSaver) under
            // "self_camera_path" in the app's external files dir. The cutout runs only when that
            // directory exists.
            val path=File(context?.getExternalFilesDir("")?.toString()?:"","self_camera_path")
            if(path.exists()){
                val fileName=ImageSaver.instance.fileName
                val outputPath=File(path.toString(),fileName)
                val sourcePath=  outputPath.absolutePath
                runCutout(sourcePath)
            }
        } else if (Int.MIN_VALUE == (templateInfo?.firstLevelId ?: 0)) {
            // Int.MIN_VALUE makes the same group request and sets the same mode as the camera
            // case, but reads the photo from imgLocalPath.
            mode=3
            subInfo =  TemplateApi.getTemplateGroup(null,6)
            val sourceFile = File(imgLocalPath)
            if (sourceFile.exists()) {
                runCutout(sourceFile.absolutePath)
            }
        } else {
            // Any other id, null included, asks for the routed template's own group, and mode
            // keeps its previous value.
            subInfo = TemplateApi.getTemplateGroup(templateInfo,7)
            val sourceFile = File(imgLocalPath)
            if (sourceFile.exists()) {
                runCutout(sourceFile.absolutePath)
            }
        }

        // Runs whether or not a cutout started, so the templates appear even without a photo.
        populateAdapters()
    }

    @SuppressLint("SuspiciousIndentation")
    private fun initView() {
        // initView runs before initData because populateAdapters and runCutout need these adapters
        // and views.
        subTitleAdapter = SubTitleAdapter(R.layout.item_sub_title)
        subTemplateAdapter = SubTemplateAdapter(R.layout.item_cutout)

        val rvSubTitle = requireView().findViewById<RecyclerView>(R.id.rv_sub_title)
        rvSubTitle.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        rvSubTitle.adapter = subTitleAdapter

        val rvSubTemplates = requireView().findViewById<RecyclerView>(R.id.rv_sub_templates)
        rvSubTemplates.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        rvSubTemplates.adapter = subTemplateAdapter

        tipsDialog = TipsDialog(requireActivity())
    }

    private fun openPicker() {
        // Single choice with compression on, which is why GalleryResultCallback reads
        // compressPath.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineProvider.engine())
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(false)
                .isWeChatStyle(true)
                .isCompress(true)
                .forResult(GalleryResultCallback())
    }

    /**
     * Shows the waiting overlay with the decoded photo as a preview, then calls
     * TemplateApi.grabImage on a new thread. Both callbacks hop to the main thread. On errorCode 0
     * the bitmap is stored and added as a foreground layer; any other code, or a failure, shows
     * the no-person panel. An empty path still switches to the overlay but starts nothing.
     */
    private fun runCutout(imagePath: String) {
        requireView().findViewById<ImageView>(R.id.iv_add_person).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rel_cutout).visibility = View.VISIBLE

        if (!TextUtils.isEmpty(imagePath)) {
            // Start event; the callbacks below send mat_s or mat_f with the same page source.
            DataReporter.report("mt_ma","mat",null, null,null, null,pageSource.toString())
            requireView().findViewById<ImageView>(R.id.iv_wait_cutout).setImageBitmap(BitmapFactory.decodeFile(imagePath))

            Thread(Runnable {
                TemplateApi.grabImage(imagePath, object : TemplateApi.ImageCallback() {
                    override fun onSuccess(type: Int, errorCode: Int, bitmap: Bitmap?) = onMainThread {
                        if (errorCode == 0) {
                            DataReporter.report("mt_ma","mat_s",null, null,null, null,pageSource.toString())
                            requireView().findViewById<RelativeLayout>(R.id.rel_cutout).visibility = View.GONE
                            // Stored before the layer is added; a null bitmap with code 0 still
                            // hides the overlay and leaves cutoutBitmap null.
                            cutoutBitmap=bitmap
                            bitmap?.let { requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result).addForegroundBitmapLayer(it, true) }
                        } else {
                            DataReporter.report("mt_ma","mat_f",errorCode.toString(),null, null,null,pageSource.toString())
                            requireView().findViewById<LinearLayout>(R.id.ll_no_person).visibility = View.VISIBLE
                            requireView().findViewById<RelativeLayout>(R.id.rel_cutout).visibility = View.GONE
                        }
                    }

                    override fun onFailure(type: Int, e: Throwable?) = onMainThread {
                        // The message goes in the fourth field; e?.message.toString() turns a
                        // missing message into the text "null".
                        DataReporter.report("mt_ma","mat_f","",e?.message.toString(),null, null,pageSource.toString())
                        requireView().findViewById<LinearLayout>(R.id.ll_no_person).visibility = View.VISIBLE
                        requireView().findViewById<RelativeLayout>(R.id.rel_cutout).visibility = View.GONE
                        e?.printStackTrace()
                    }
                })
            }).start()
        }
    }

    /** A cached result or an early failure is called back on the cut-out thread; views change on the main one. */
    private fun onMainThread(block: () -> Unit) {
        requireView().post(block)
    }

    /**
     * Linear search for an exact title match. With titles A, B, C, the title C gives 2, while an
     * unknown title falls back to 0, the first tab.
     */
    private fun indexOfSubTitle(title: String): Int {
        var index = 0
        for (subTitleInfo in subInfo.subTitleList) {
            if (title == subTitleInfo.subTitle) {
                return index
            }
            index++
        }
        return 0
    }

    private fun bindListeners() {
        // With a cutout present the dialog decides. Otherwise pageSource 1 or 2 forwards to the
        // empty route, 3 forwards to the camera route and anything else pops. The click is
        // reported in every case.
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener(View.OnClickListener {
            if (cutoutBitmap != null) {
                DataReporter.report("mt_ma","tip_s",null, null,null, null,pageSource.toString())
                tipsDialog.show()
            } else {
                when (pageSource) {
                    1,2->{
                        router.forward("",0)
                    }

                    3->{
                        router.forward("/qmdr_mine/camera",0)
                    }

                    else->{
                        router.back()
                    }
                }

            }
            DataReporter.report("mt_ma","c","6",null, null,null,pageSource.toString())
        })
        // Leaves for the empty route directly, without the dialog, even while a cutout exists.
        requireView().findViewById<ImageView>(R.id.btn_back_home).setOnClickListener(View.OnClickListener {
            router.forward("",0)
            DataReporter.report("mt_ma","c","5",null, null,null,pageSource.toString())
        })
        requireView().findViewById<ImageView>(R.id.iv_add_person).setOnClickListener(View.OnClickListener {
            openPicker()
        })
        requireView().findViewById<TextView>(R.id.btn_add_person).setOnClickListener(View.OnClickListener {
            // The no-person panel is hidden before the picker opens so a new attempt starts from a
            // clear screen.
            requireView().findViewById<LinearLayout>(R.id.ll_no_person).visibility = View.GONE
            openPicker()
            DataReporter.report("mt_ma","c","3",null, null,null,pageSource.toString())
        })
        requireView().findViewById<TextView>(R.id.btn_retry).setOnClickListener(View.OnClickListener {
            requireView().findViewById<LinearLayout>(R.id.ll_no_person).visibility = View.GONE
            openPicker()
        })
        // Both save buttons share saveResult; the fourth report field, 1 here and 2 below, tells
        // them apart.
        requireView().findViewById<TextView>(R.id.btn_save).setOnClickListener(View.OnClickListener {
            saveResult()
            DataReporter.report("mt_ma","c","4","1",null,null,pageSource.toString())
        })

        requireView().findViewById<TextView>(R.id.btn_download).setOnClickListener(View.OnClickListener {
            saveResult()
            DataReporter.report("mt_ma","c","4","2",null,null,pageSource.toString())
        })

        //套系模板点击
        subTemplateAdapter.setOnItemClickListener { adapter, view, position ->

            if(isTry){
                KueRouter.push("/qmdr_mine/vip",mapOf("source" to 3))
            }else {

                // The order matters: highlight the row, replace templateInfo, fetch the detail,
                // then reload the layers, because loadLayerImages reads templateDetailInfo. The
                // subtitle tab is synced afterwards.
                val selectedTemplate = subTemplateAdapter.getItem(position)
                subTemplateAdapter.selectAndRefresh(position)

                templateInfo = selectedTemplate

                templateDetailInfo = TemplateApi.getTemplateDetail(templateInfo!!)

                loadLayerImages()
                // The tab is found from the template's subTitle; a subTitle with no match selects
                // tab 0.
                val currentSubTitleIndex = indexOfSubTitle(selectedTemplate!!.subTitle!!)
                requireView().findViewById<RecyclerView>(R.id.rv_sub_title).smoothScrollToPosition(currentSubTitleIndex)
                subTitleAdapter.selectAndRefresh(currentSubTitleIndex)

                DataReporter.report("mt_ma","c","2", selectedTemplate.subTitle,selectedTemplate.templateName)
            }
        }

        subTitleAdapter.setOnItemClickListener { adapter, view, position ->
            val selectedSubTitle = subTitleAdapter.getItem(position)
            subTitleAdapter.selectAndRefresh(position)

            // Scrolls to three past the group's startIndex, so with startIndex 8 the list moves
            // until item 11 is visible. The template selection itself does not change.
            requireView().findViewById<RecyclerView>(R.id.rv_sub_templates).smoothScrollToPosition(selectedSubTitle!!.startIndex + 3)

            DataReporter.report("mt_ma","c","1", selectedSubTitle.subTitle,null,null,pageSource.toString())
        }

        // Reads the action the dialog recorded before closing: 1 saves, 0 leaves, 2 only reports
        // and stays, and any other value does nothing.
        tipsDialog.setOnDismissListener(DialogInterface.OnDismissListener {
            if (tipsDialog.action == 1) {
                DataReporter.report("mt_ma","tip_c","2",null, null,null,pageSource.toString())
                saveResult()
            } else if (tipsDialog.action == 0) {
                DataReporter.report("mt_ma","tip_c","1",null,null,null, pageSource.toString())
                router.back()
            } else if (tipsDialog.action == 2) {
                DataReporter.report("mt_ma","tip_c","3",null,null,null,pageSource.toString())
            }

        })
    }

    /**
     * Replaces both lists and applies the first template, which matches both adapters' initial
     * selection of 0. An empty template list leaves templateDetailInfo unset and the layers
     * untouched.
     */
    private fun populateAdapters() {
        subTitleAdapter.setNewData(subInfo.subTitleList)
        subTemplateAdapter.setNewData(subInfo.subTemplateList)

        if (subInfo.subTemplateList.size > 0) {
            templateDetailInfo = TemplateApi.getTemplateDetail(subInfo.subTemplateList[0])
           loadLayerImages()
        }
    }


    /**
     * Proceeds only when a cutout exists and the layered view holds at least one role. It exports
     * at scale 1.0, saves through ImageSaver and opens the save screen with the new file name and
     * a fixed pageSource of 1; otherwise it shows a toast.
     */
    private fun saveResult() {
        if (cutoutBitmap != null && requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result).roles.size>0) {
            val bitmap = requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result).exportBitmap(1.0F)
            ImageSaver.save(bitmap, requireContext())
            router.push("/qmdr_mine/save_img", mapOf(Pair("fileName", ImageSaver.fileName()),Pair("pageSource", 1)))
        } else {
            ToastUtils.toast("请选择含有人像的图片")
        }
    }

    /**
     * At most one of the three branches runs, chosen by which URLs are non-empty. With both, each
     * layer is replaced when its load arrives; with foreground only, the background is cleared
     * first; with background only, the foreground is cleared first. With neither, the layers stay
     * as they were. Glide loads asynchronously, tied to the activity's lifecycle.
     */
    private fun loadLayerImages() {
        //替换前景和背景
        if (!TextUtils.isEmpty(templateDetailInfo.bgUrl) && !TextUtils.isEmpty(templateDetailInfo.fgUrl)) {
            Glide.with(requireActivity()).asBitmap().load(templateDetailInfo.fgUrl).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result).setForegroundBitmap(resource)
                }
            })
            Glide.with(requireActivity()).asBitmap().load(templateDetailInfo.bgUrl).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result).setBackgroundBitmap(resource)
                }
            })
        }
        if (!TextUtils.isEmpty(templateDetailInfo.fgUrl) && TextUtils.isEmpty(templateDetailInfo.bgUrl)) { //替换前景
            requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result).setBackgroundBitmap(null)
            Glide.with(requireActivity()).asBitmap().load(templateDetailInfo.fgUrl).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result).setForegroundBitmap(resource)
                }
            })
        }
        if (TextUtils.isEmpty(templateDetailInfo.fgUrl) && !TextUtils.isEmpty(templateDetailInfo.bgUrl)) { //替换背景
            requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result).setForegroundBitmap(null)
            Glide.with(requireActivity()).asBitmap().load(templateDetailInfo.bgUrl).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result).setBackgroundBitmap(resource)
                }
            })
        }
    }

    /**
     * Consumes the back key while a cutout exists and shows the same dialog as the back button;
     * otherwise the base class decides.
     */
    override fun onBackPressed(): Boolean {
        if (cutoutBitmap != null) {
            tipsDialog.show()
            DataReporter.report("mt_ma","tip_s",null, null,null, null,pageSource.toString())
            return true
        }
        return super.onBackPressed()
    }

    private inner class GalleryResultCallback : OnResultCallbackListener<LocalMedia> {
        @SuppressLint("LogNotTimber")
        override fun onResult(result: List<LocalMedia>) {
            // Selection is single, so only the first item matters; an empty list or a cancel
            // leaves the screen as it is.
            if (result.size > 0) {
                val media = result[0]
                val path = media.compressPath
                LogUtils.tag("Path").d(path)
                runCutout(path)
            }
        }

        override fun onCancel() {}
    }

    /**
     * Tab adapter whose one selected row is bold with isSelected set. selectAndRefresh rebinds
     * every row so the old tab loses its style. setSelectedPosition does not rebind, so its change
     * shows only when rows bind again.
     */
    class SubTitleAdapter(layoutRes: Int) : BaseQuickAdapter<SubTitleInfo, BaseViewHolder>(layoutRes) {
        private var selectedPosition = 0
        override fun convert(helper: BaseViewHolder, item: SubTitleInfo) {
            val tvTitle = helper.getView<TextView>(R.id.tv_sub_title)
            helper.setText(R.id.tv_sub_title, item.subTitle)
            if (helper.adapterPosition==this.selectedPosition) { //选择样式
                tvTitle.isSelected = true
                tvTitle.typeface= Typeface.DEFAULT_BOLD
            } else {
                tvTitle.isSelected = false
                tvTitle.typeface= Typeface.DEFAULT
            }
        }

         fun selectAndRefresh( pos: Int) {
           this.selectedPosition=pos
             notifyDataSetChanged()
        }

        fun setSelectedPosition(pos: Int) {
            this.selectedPosition=pos
        }

        fun getSelectedPosition(): Int {
            return selectedPosition
        }
    }

    /**
     * Uses the same selection scheme as SubTitleAdapter; the selected row shows its bg_select
     * view.
     */
    class SubTemplateAdapter(layoutRes: Int) : BaseQuickAdapter<TemplateInfo, BaseViewHolder>(layoutRes) {
        private var selectedPosition = 0
        override fun convert(helper: BaseViewHolder, item: TemplateInfo) {
            helper.getView<ImageView>(R.id.img_cutout_template).load(item.resultUrl)
            helper.getView<View>(R.id.bg_select).visibility = if (helper.adapterPosition == selectedPosition) View.VISIBLE else View.GONE
        }

        fun selectAndRefresh( pos: Int) {

            this.selectedPosition=pos
            notifyDataSetChanged()

        }

        fun setSelectedPosition(pos: Int) {
            this.selectedPosition=pos

        }

        fun getSelectedPosition(): Int {
            return selectedPosition
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cutout, container, false)
    }

    /**
     * All setup runs once, on first visibility, in this order: views and adapters, then data
     * (which fills them and may start a cutout), then the listeners that need the adapters and
     * dialog.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        DataReporter.report("mt_ma","s",null, null,null, null,pageSource.toString())
        initView()
        initData()
        bindListeners()
    }
     /**
      * Set to 3 by the two special firstLevelId cases in initData; otherwise it stays -1 unless
      * setMode changes it.
      */
     private var mode:Int=-1
    fun getMode(): Int {
        return mode
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
