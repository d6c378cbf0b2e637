/*
 * Shows a chosen photo next to a strip of age templates. When the user taps an age, it sends the
 * image path and that age to TemplateApi.recognizeAge and shows the bitmap that comes back. The
 * path, the direction and the trial flag arrive as route arguments; onFragmentFirstVisible then
 * fills the list, binds the views and wires the listeners. resultBitmap marks an unsaved result,
 * which decides whether saving works or only shows a toast, and whether leaving asks first through
 * tipsDialog. Any failed request clears operable, which blocks editing until the user picks a new
 * photo.
 */
package com.velletia.camera

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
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
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.wao.common.BaseFragment
import com.wao.common.router.KueRouter
import com.wao.common.utils.LogUtils
import com.wao.common.utils.ToastUtils
import com.velletia.camera.api.TemplateApi
import com.velletia.camera.api.util.Logger
import com.velletia.camera.component.TipsDialog
import com.velletia.camera.utils.ImageEngineProvider
import com.velletia.camera.utils.ImageSaver
import com.velletia.camera.utils.ProgressDialogHelper
import com.velletia.camera.view.CircleImageView
import configs.Constants
import datareport.DataReporter
import kotlin.jvm.JvmField

@Route(path = "/qmdr_mine/change_age")
class ChangeAgeFragment : BaseFragment() {
    /**
     * Created in initView, so nothing may use it before initView has run.
     */
    lateinit var ageAdapter: AgeAdapter

    /**
     * When true, tapping an age starts the request without the Constants.isVip check.
     */
    @JvmField
    @Autowired
    var isTry = false

    /**
     * Decoded from imagePath and shown in all three image views; it is put back whenever a result
     * is dropped or a request fails.
     */
    var originBitmap: Bitmap? = null
    /**
     * Null means there is nothing to save: saveResult then only shows a toast, and back leaves
     * without the tips dialog.
     */
    private var resultBitmap: Bitmap? = null
    /**
     * Not cleared by revoke or by tapping the original, so a request made after picking a new
     * photo reuses the last tapped age; while null, the request sends 0.
     */
    private var selectedAge: AgeInfo? = null
    /**
     * Compared with changeType; any value other than typeOlder, including the default -1, gets the
     * younger label.
     */
    val typeOlder = 1
    val typeYounger = 2

    /**
     * Filled in ascending order by initData, then reversed in place by initView for typeYounger.
     */
    var ageList = mutableListOf<AgeInfo>()
    private lateinit var tipsDialog: TipsDialog

    /**
     * Set from the path argument, then replaced by the compressed file path after a new photo is
     * picked.
     */
    @JvmField
    @Autowired
    var imagePath = ""

    @JvmField
    @Autowired
    var changeType = -1

    //是否可操作
    var operable = true

    /**
     * Eight entries, from 10 to 80 in steps of 10; this must run before initView, which reverses
     * and binds this list.
     */
    private fun initData() {
        ageList.add(AgeInfo(R.mipmap.img_age10, 10))
        ageList.add(AgeInfo(R.mipmap.img_age20, 20))
        ageList.add(AgeInfo(R.mipmap.img_age30, 30))
        ageList.add(AgeInfo(R.mipmap.img_age40, 40))
        ageList.add(AgeInfo(R.mipmap.img_age50, 50))
        ageList.add(AgeInfo(R.mipmap.img_age60, 60))
        ageList.add(AgeInfo(R.mipmap.img_age70, 70))
        ageList.add(AgeInfo(R.mipmap.img_age80, 80))
    }

    private fun initView() {
        // decodeFile returns null for a path it cannot decode, and the image views then stay
        // empty.
        originBitmap = BitmapFactory.decodeFile(imagePath)
        requireView().findViewById<TextView>(R.id.tv_change_desc).text =
            if (typeOlder == changeType) "变老" else "变年轻"
        requireView().findViewById<ImageView>(R.id.iv_result)
            .setImageBitmap(originBitmap)
        requireView().findViewById<ImageView>(R.id.iv_wait_change).setImageBitmap(originBitmap)
        requireView().findViewById<CircleImageView>(R.id.iv_origin).setImageBitmap(originBitmap)

        ageAdapter = AgeAdapter(R.layout.item_age)
        with(requireView().findViewById<RecyclerView>(R.id.rv_age_list)) {
            layoutManager =
                LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            adapter = ageAdapter
        }
        // For typeYounger the strip runs 80, 70 … 10, so the oldest age comes first.
        if (typeYounger == changeType) {
            ageList.reverse()
        }
        ageAdapter.setNewData(ageList)
        tipsDialog = TipsDialog(requireActivity())
    }


    /**
     * Opens the gallery for a single image with compression on; the listener reads compressPath
     * from the first item.
     */
    private fun pickImage(requestCode: Int) {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(ImageEngineProvider.engine())
            .selectionMode(PictureConfig.SINGLE)
            .isSingleDirectReturn(false)
            .isCompress(true)
            .isWeChatStyle(true)
            .forResult(requestCode, PickResultListener(requestCode))
    }

    private inner class PickResultListener internal constructor(var requestCode: Int) :
        OnResultCallbackListener<LocalMedia> {

        @SuppressLint("LogNotTimber")
        override fun onResult(result: List<LocalMedia>) {
            // An empty result is ignored; only the first item is used, matching the single
            // selection mode.
            if (result.isNotEmpty()) {
                val localMedia = result[0]
                imagePath = localMedia.compressPath
                LogUtils.tag("Path").d(imagePath)
                originBitmap = BitmapFactory.decodeFile(imagePath)
                requireView().findViewById<ImageView>(R.id.iv_result).setImageBitmap(originBitmap)
                requireView().findViewById<ImageView>(R.id.iv_wait_change)
                    .setImageBitmap(originBitmap)
                requireView().findViewById<CircleImageView>(R.id.iv_origin)
                    .setImageBitmap(originBitmap)
                // Starts a request at once, without the VIP check that item taps apply.
                generateAge()
            }
        }

        /**
         * After a retry, cancelling leaves operable true and the error panel hidden, with the
         * previous image still shown.
         */
        override fun onCancel() {

        }
    }


    /**
     * Highlights at most one row: selectedPosition -1 means none, and selectPosition rebinds every
     * row so the old highlight clears.
     */
    class AgeAdapter(layoutResId: Int) :
        BaseQuickAdapter<AgeInfo, BaseViewHolder>(layoutResId) {
        var selectedPosition = -1
        override fun convert(helper: BaseViewHolder, item: AgeInfo) {
            helper.getView<ImageView>(R.id.img_age).setImageResource(item.imgRes)
            helper.setText(R.id.tv_change_age, item.age.toString() + "岁")
            helper.getView<View>(R.id.bg_select).visibility =
                if (helper.adapterPosition == selectedPosition) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }

        fun selectPosition(pos: Int) {
            this.selectedPosition = pos
            notifyDataSetChanged()
        }
    }

    data class AgeInfo(val imgRes: Int, val age: Int)

    private fun generateAge() {
        /**
         * The loading overlay stays visible until one of the two callbacks hides it.
         */
        requireView().findViewById<RelativeLayout>(R.id.rel_loading_anim).visibility = View.VISIBLE
        Logger.log(imagePath)
        DataReporter.instance.report("md_ma", "ma")
        TemplateApi.recognizeAge(imagePath, selectedAge?.age ?: 0, object : TemplateApi.ImageCallback() {
            override fun onSuccess(type: Int, errorCode: Int, resultBitmap: Bitmap?) {
                // The reply may come after the page was left; then there is no view to show it in.
                if (view == null) return
                requireView().findViewById<RelativeLayout>(R.id.rel_loading_anim).visibility =
                    View.GONE
                // Only errorCode 0 counts as success; any other code locks editing the same way a
                // failure does, until retry picks a new photo.
                if (errorCode == 0) {
                    DataReporter.instance.report("md_ma", "ma_s")
                    // Stored even when null, in which case a later save only shows a toast.
                    this@ChangeAgeFragment.resultBitmap = resultBitmap
                    requireView().findViewById<ImageView>(R.id.iv_result)
                        .setImageBitmap(resultBitmap)
                } else {
                    operable = false
                    requireView().findViewById<LinearLayout>(R.id.ll_person_error).visibility =
                        View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.iv_result)
                        .setImageBitmap(originBitmap)
                    DataReporter.instance.report("md_ma", "ma_f", "$errorCode")
                }
                ProgressDialogHelper.instance.dismissProgress()
            }

            // Does the same as the error branch of onSuccess, but reports the exception message
            // instead of a code.
            override fun onFailure(type: Int, t: Throwable?) {
                t?.printStackTrace()
                // The trace is printed before this check, so it is logged even when the page is
                // gone.
                if (view == null) return
                operable = false
                DataReporter.instance.report("md_ma", "ma_f", "", "${t?.message}")
                requireView().findViewById<RelativeLayout>(R.id.rel_loading_anim).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_person_error).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_result).setImageBitmap(originBitmap)
                ProgressDialogHelper.instance.dismissProgress()
            }
        })
    }


    private fun setupListeners() {
        // Same rule as onBackPressed: an unsaved result asks first, otherwise the page closes.
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            DataReporter.instance.report("md_ma", "c", "4")
            if (resultBitmap != null) {
                tipsDialog.show()
                DataReporter.instance.report("md_ma", "tip_s")
            } else router.back()
        }
        // The save and download buttons run the same code.
        requireView().findViewById<ImageView>(R.id.iv_save).setOnClickListener {
            if (!operable) return@setOnClickListener
            saveResult()
            DataReporter.instance.report("md_ma", "c", "1")
        }
        requireView().findViewById<ImageView>(R.id.iv_download).setOnClickListener {
            if (!operable) return@setOnClickListener
            saveResult()
            DataReporter.instance.report("md_ma", "c", "1")
        }
        // Not gated by operable, so it still works while the error panel is showing.
        requireView().findViewById<ImageView>(R.id.btn_back_home).setOnClickListener {
            router.back()
            DataReporter.instance.report("md_ma", "c", "2")
        }
        // For a user who is not VIP, the tapped age is still selected and highlighted, but the VIP
        // page opens instead of a request.
        ageAdapter.setOnItemClickListener { _, _, position ->
            if (!operable) return@setOnItemClickListener
            selectedAge = ageAdapter.getItem(position)
            ageAdapter.selectPosition(position)
            DataReporter.instance.report("md_ma", "c", "3")
            if (isTry) {
                generateAge()
            } else {
                if (!Constants.isVip()) {
                    KueRouter.push("/qmdr_mine/vip", mapOf("source" to 4))
                } else generateAge()
            }
        }
        // Tapping the original and the revoke icon both drop the result and clear the highlight,
        // but keep selectedAge.
        requireView().findViewById<CircleImageView>(R.id.iv_origin).setOnClickListener {
            if (!operable) return@setOnClickListener
            DataReporter.instance.report("md_ma", "c", "5")
            requireView().findViewById<ImageView>(R.id.iv_result)
                .setImageBitmap(originBitmap)
            ageAdapter.selectPosition(-1)
            resultBitmap = null
        }
        requireView().findViewById<ImageView>(R.id.icon_revoke).setOnClickListener {
            if (!operable) return@setOnClickListener
            DataReporter.instance.report("md_ma", "c", "6")
            requireView().findViewById<ImageView>(R.id.iv_result)
                .setImageBitmap(originBitmap)
            resultBitmap = null
            ageAdapter.selectPosition(-1)
        }

        // The only place that sets operable back to true; it hides the error panel and opens the
        // gallery.
        requireView().findViewById<TextView>(R.id.btn_retry_verify).setOnClickListener {
            operable = true
            requireView().findViewById<LinearLayout>(R.id.ll_person_error).visibility = View.GONE
            pickImage(1000)
        }

        // action decides what closing the dialog means: 1 saves, 0 leaves the page, and 2 only
        // reports; any other value does nothing.
        tipsDialog.setOnDismissListener {
            when (tipsDialog.action) {
                1 -> {
                    saveResult()
                    DataReporter.instance.report("md_ma", "tip_c", "2")
                }
                0 -> {
                    DataReporter.instance.report("md_ma", "tip_c", "1")
                    router.back()
                }
                2 -> {
                    DataReporter.instance.report("md_ma", "tip_c", "3")
                }
            }
        }

    }

    /**
     * getFileName is read after save, and its value is passed to the saved-image page.
     */
    private fun saveResult() {
        val res = resultBitmap
        if (res != null) {
            val saver = ImageSaver.instance
            saver.save(res, requireContext())
            router.push(
                "/qmdr_mine/save_img",
                mapOf("fileName" to saver.getFileName(), "pageSource" to 2)
            )
        } else {
            ToastUtils.toast("请选择不同的年龄模板")
        }
    }

    /**
     * Returning true consumes the back press while the dialog is shown.
     */
    override fun onBackPressed(): Boolean {
        DataReporter.instance.report("md_ma", "c", "4")
        return if (resultBitmap != null) {
            tipsDialog.show()
            DataReporter.instance.report("md_ma", "tip_s")
            true
        } else super.onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_change_age, container, false)
    }

    /**
     * Order matters: initData fills the list that initView binds, and setupListeners uses
     * ageAdapter and tipsDialog, which initView creates.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        DataReporter.instance.report("md_ma", "s")
        initData()
        initView()
        setupListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
