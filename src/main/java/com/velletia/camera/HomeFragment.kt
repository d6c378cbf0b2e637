/*
 * Shows a home screen with two top tabs, a horizontal strip of template categories that swaps in
 * one child list fragment per category, and three entry points (older, younger, frame) that each
 * open a single-image gallery picker. Setup runs once on first visibility: initView builds the
 * categories, child fragments and tab handlers, then bindListeners attaches the remaining click
 * handlers. Each picker launch stores its request code in pickType, and PickResultCallback reads
 * pickType to choose which route to push with the compressed image path. The frame route is
 * allowed only when the try flag is set or the user is VIP. When storage permissions are missing,
 * the first attempt requests them and onRequestPermissionsResult relaunches the picker, while
 * later attempts show a dialog that leads to the app settings.
 */
package com.velletia.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.dialog.PictureCustomDialog
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.permissions.PermissionChecker
import com.wao.common.BaseFragment
import com.wao.common.router.KueRouter
import com.wao.common.utils.LogUtils
import com.wao.common.utils.ToastUtils
import com.velletia.camera.api.TemplateApi
import com.velletia.camera.core.data.template.TitleInfo
import com.velletia.camera.utils.ImageEngineProvider

import configs.Constants
import configs.FKUtils

import datareport.DataReporter

class HomeFragment : BaseFragment() {
    /**
     * Set in initView from FKUtils.getFKTry(3). It controls the try badges, is forwarded to every
     * pushed route, and when true lets the frame flow skip the VIP check.
     */
    var isTry = false
    lateinit var mHomeKindAdapter: HomeKindAdapter
    /**
     * Index 0 means the first tab, and updateTabs treats any other value as the second tab. The
     * tab click handlers return early when the tapped tab is already current, so no event is
     * reported twice.
     */
    var tabIndex = 0

    /**
     * Becomes true once any permission result arrives and is never reset. After that, openPicker
     * shows the settings dialog instead of asking the system again.
     */
    var permissionRequested = false
    // Picker request codes, also used to tell which feature started the picker
    val typeOld = 1
    val typeYoung = 2
    val typeFrame = 3
    /**
     * Holds -1 until a picker is opened. Each openPicker call overwrites it, so the next result or
     * cancel is handled as belonging to the most recently opened flow.
     */
    private var pickType = -1
    private var imagePath = ""

    /**
     * Holds one HomeListFragment per titleList entry, in the same order, so a category position
     * maps directly to its fragment in showChildFragment.
     */
    private val fragments: MutableList<Fragment> = ArrayList()
    private val titleList: MutableList<TitleInfo> = ArrayList()

    /**
     * Set by the frame button just before the picker opens. frameName becomes the title passed to
     * pushCutout, and frameIndex is only sent in the cancel report.
     */
    var frameName = ""
    var frameIndex = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.home_fragment, container, false)
    }

    /**
     * initView must run before bindListeners, because bindListeners uses the lateinit
     * mHomeKindAdapter and would throw UninitializedPropertyAccessException if it were not yet
     * assigned.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        DataReporter.instance.reportEvent("s", "1")
        initView()
        bindListeners()
    }
    /**
     * Reports only when the fragment is shown again after being hidden, not on its first display.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            DataReporter.instance.reportEvent("s", "2")
        }
    }

    /**
     * Binds each TitleInfo to a category cell. The cell at selectedIndex is marked selected and
     * shows its underline image; every other cell hides the image with GONE.
     */
    class HomeKindAdapter(layoutResId: Int) :
        BaseQuickAdapter<TitleInfo, BaseViewHolder>(layoutResId) {
        private var selectedIndex = 0
        override fun convert(helper: BaseViewHolder, titleInfo: TitleInfo) {
            val tvKind = helper.getView<TextView>(R.id.tv_kind)
            val imgBottom = helper.getView<ImageView>(R.id.img_bottom)
            tvKind.text = titleInfo.title
            tvKind.isSelected = (helper.adapterPosition == selectedIndex)
            imgBottom.visibility =
                if (helper.adapterPosition == selectedIndex) View.VISIBLE else View.GONE
        }

        /**
         * Only stores the index. Callers must trigger a rebind, as the item click handler does
         * with notifyDataSetChanged, or rows already on screen keep their old highlight.
         */
        fun setSelectedIndex(index: Int) {
            selectedIndex = index
        }
    }

    /**
     * INVISIBLE, rather than GONE, keeps the unselected tab's indicator space, so the tab layout
     * does not shift when switching.
     */
    private fun updateTabs() {
        if (tabIndex == 0) {
            requireView().findViewById<TextView>(R.id.tab_name1).setTypeface(null, Typeface.BOLD)
            requireView().findViewById<TextView>(R.id.tab_name2).setTypeface(null, Typeface.NORMAL)
            requireView().findViewById<ImageView>(R.id.tab_select1).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.tab_select2).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tab_name2).setTypeface(null, Typeface.BOLD)
            requireView().findViewById<TextView>(R.id.tab_name1).setTypeface(null, Typeface.NORMAL)
            requireView().findViewById<ImageView>(R.id.tab_select2).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.tab_select1).visibility = View.INVISIBLE
        }
    }


    private fun initView() {
        isTry = FKUtils.getFKTry(3)
        (LogUtils.tag("initView").d("******InitView"))
        mHomeKindAdapter = HomeKindAdapter(R.layout.item_template_kind)
        requireView().findViewById<RecyclerView>(R.id.rv_template_kind).apply {
            layoutManager = LinearLayoutManager(this@HomeFragment.context, RecyclerView.HORIZONTAL, false)
            adapter = mHomeKindAdapter
        }
        // The adapter receives this same list, so adapter positions, titleList indices and
        // fragments indices all line up.
        titleList.clear()
        titleList.addAll(TemplateApi.getTitleList())
        mHomeKindAdapter.setNewData(titleList)
        for (titleInfo in titleList) {
            fragments.add(HomeListFragment(titleInfo))
        }
        // With an empty title list there is no fragment at index 0, and showChildFragment would
        // throw IndexOutOfBoundsException.
        if (fragments.size > 0) {
            showChildFragment(0)
        }
        // Each tab shows its own content layout and hides the other one. updateTabs reads
        // tabIndex, so tabIndex is assigned first.
        requireView().findViewById<RelativeLayout>(R.id.tab1).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (tabIndex == 0) return
                DataReporter.instance.reportEvent("c","1","1")
                tabIndex = 0
                updateTabs()
                requireView().findViewById<LinearLayout>(R.id.layout1).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layout2).visibility = View.GONE
            }
        })
        requireView().findViewById<RelativeLayout>(R.id.tab2).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (tabIndex == 1) return
                DataReporter.instance.reportEvent("c","1","2")
                tabIndex = 1
                updateTabs()
                requireView().findViewById<LinearLayout>(R.id.layout2).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layout1).visibility = View.GONE
            }
        })
        if (isTry) {
            requireView().findViewById<ImageView>(R.id.try1).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.try2).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.try3).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.try1).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.try2).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.try3).visibility = View.GONE
        }
    }

    /**
     * Launches only when both storage permissions are granted. pickType is set before the picker
     * opens so the callback can read it. For example, openPicker(typeFrame) with permissions
     * granted sets pickType to 3 and reports "mt_pic". The first call without permissions instead
     * calls requestStoragePermissions(3), and that 3 returns as requestCode in
     * onRequestPermissionsResult.
     */
    private fun openPicker(requestCode: Int) {
        if (PermissionChecker.checkSelfPermission(
                requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            && PermissionChecker.checkSelfPermission(
                requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            pickType = requestCode
            PictureSelector.create(this@HomeFragment)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineProvider.engine())
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(false)
                .isCompress(true)
                .isWeChatStyle(true)// 是否使用微信图片选择风格
                .forResult(requestCode, PickResultCallback(requestCode))
            // typeOld and typeYoung report under "md_pic"; typeFrame, and any other value, reports
            // under "mt_pic".
            if (pickType == typeOld || pickType == typeYoung) {
                DataReporter.instance.reportPickEvent("md_pic", "s")
            } else {
                DataReporter.instance.reportPickEvent("mt_pic", "s")
            }
        } else if (permissionRequested) {
            showPermissionDialog(getString(com.luck.picture.lib.R.string.picture_jurisdiction))
        } else {
            requestStoragePermissions(requestCode)
        }
    }

    /**
     * Uses only the first template returned for the given title. When the list is null or empty,
     * or its first entry is null, nothing is pushed.
     */
    private  fun pushCutout(titleInfo: TitleInfo,path: String?) {
        val templateList = TemplateApi.getTemplateList(
            titleInfo, 1, false
        )
        if (templateList != null && templateList.size > 0) {
            val templateInfo = templateList[0]
            if (templateInfo != null) {
                router.push("/qmdr_mine/cutout_img", mapOf(
                     "templateInfo" to templateInfo,
                    "imgLocalPath" to path,"pageSource" to 1,"isTry" to isTry))
            }
        }
    }
    /**
     * The branches below compare the shared pickType field, not the stored code, so results follow
     * the most recent openPicker call.
     */
    private inner class PickResultCallback(var code: Int) :
        OnResultCallbackListener<LocalMedia> {
        @SuppressLint("LogNotTimber")
        override fun onResult(result: MutableList<LocalMedia>) {
            // An empty result does nothing. Selection is single, so only the first item is read.
            if (result.size > 0) {
                val media = result[0]
                // compressPath is filled because the picker was opened with compression enabled.
                imagePath = media.compressPath
                LogUtils.tag("Path").d(imagePath)
                if (pickType == typeOld) {
                    DataReporter.instance.reportPickEvent("md_pic", "c", "3")
                    router.push(
                        "/qmdr_mine/change_age", mapOf(
                            "path" to imagePath, "type" to typeOld,"isTry" to isTry
                        )
                    )
                } else if (pickType == typeYoung) {
                    DataReporter.instance.reportPickEvent("md_pic", "c", "3")
                    router.push(
                        "/qmdr_mine/change_age", mapOf(
                            "path" to imagePath, "type" to typeYoung,"isTry" to isTry
                        )
                    )
                } else if (pickType == typeFrame) {
                    DataReporter.instance.reportPickDetail("mt_pic", "c", "3")
                    // The frame flow goes to the cutout page when isTry is set or the user is VIP.
                    // Otherwise it opens the VIP page with source 3.
                    if (isTry == true){
                        pushCutout(TitleInfo(0, frameName), imagePath)
                    } else if (Constants.isVip()){
                        pushCutout(TitleInfo(0, frameName), imagePath)
                    } else {
                        KueRouter.push("/qmdr_mine/vip", mapOf( "source" to 3))
                    }
                }
            }
        }

        /**
         * A cancel sends the same report code "2" for both age types. Only the frame cancel adds
         * frameIndex.
         */
        override fun onCancel() {
            if (pickType == typeOld) {
                DataReporter.instance.reportPickEvent("md_pic", "c", "2")
            } else if (pickType == typeYoung) {
                DataReporter.instance.reportPickEvent("md_pic", "c", "2")
            } else if (pickType == typeFrame) {
                DataReporter.instance.reportPickDetail("mt_pic", "c", "2", null, null,null,frameIndex.toString())
            }
        }
    }

    private fun bindListeners() {
        requireView().findViewById<ConstraintLayout>(R.id.cl_get_old).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                openPicker(typeOld)
                DataReporter.instance.reportAgeChoice( "2")

            }
        })
        requireView().findViewById<ConstraintLayout>(R.id.cl_get_young).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                openPicker(typeYoung)
                DataReporter.instance.reportAgeChoice( "1")
            }
        })
        // Updates the highlight, rebinds every row, reports the tapped category's title, then
        // swaps in that category's child fragment.
        mHomeKindAdapter.setOnItemClickListener { _, _, position ->
            mHomeKindAdapter.setSelectedIndex(position)
            mHomeKindAdapter.notifyDataSetChanged()
            DataReporter.instance.reportEvent("c", "3", mHomeKindAdapter.getItem(position).title)
            showChildFragment(position)
        }
        requireView().findViewById<RelativeLayout>(R.id.btn_images_border).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // These fields are assigned before openPicker, so the result and cancel handlers
                // see the values for this launch.
                frameName = "相框"
                frameIndex = 1
                openPicker(typeFrame)
                DataReporter.instance.reportEvent("c", "2")
            }
        })
    }

    /**
     * replace leaves only the chosen fragment in the container. commitAllowingStateLoss does not
     * throw if the state is already saved, but the change may then be lost if the state is
     * restored. pos must be a valid index into fragments.
     */
    private fun showChildFragment(pos: Int){
        val fragment = fragments[pos]
        val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, fragment)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Returns without showing anything while the activity is finishing. The dialog cannot be
     * dismissed by back or an outside touch, so only its two buttons close it.
     */
    protected fun showPermissionDialog(errorMsg: String?) {
        if (requireActivity().isFinishing) {
            return
        }
        val dialog =
            PictureCustomDialog(context, R.layout.picture_wind_base_dialog)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val btnCancel = dialog.findViewById<Button>(R.id.btn_cancel)
        val btnCommit = dialog.findViewById<Button>(R.id.btn_commit)
        btnCommit.text = getString(R.string.picture_go_setting)
        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        val tvContent = dialog.findViewById<TextView>(R.id.tv_content)
        tvTitle.text = getString(R.string.picture_prompt)
        tvContent.text = errorMsg
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!requireActivity().isFinishing) {
                    dialog.dismiss()
                }
            }
        })
        btnCommit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!requireActivity().isFinishing) {
                    dialog.dismiss()
                }
                // The app settings open even if the activity is finishing and the dismiss is
                // skipped.
                PermissionChecker.launchAppDetailsSettings(context)
            }
        })
        dialog.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Set on every result, including denial, so the next openPicker goes to the settings
        // dialog instead of asking again.
        permissionRequested = true
        // Only the first grant result is checked, which is WRITE_EXTERNAL_STORAGE given the array
        // order in requestStoragePermissions. An empty array, as on an interrupted request, counts
        // as denied.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Repeats the launch steps from openPicker. requestCode is the picker type that was
            // passed to requestStoragePermissions, so the same flow continues once permission is
            // granted.
            pickType = requestCode
            PictureSelector.create(this@HomeFragment)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineProvider.engine())
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(false)
                .isCompress(true)
                .isWeChatStyle(true)// 是否使用微信图片选择风格
                .forResult(requestCode, PickResultCallback(requestCode))
            if (pickType == typeOld || pickType == typeYoung) {
                DataReporter.instance.reportPickEvent("md_pic", "s")
            } else {
                DataReporter.instance.reportPickEvent("mt_pic", "s")
            }
        } else {
            // On denial, only a toast is shown and the picker is not opened.
            ToastUtils.toast("请打开存储权限")
        }
    }

    /**
     * requestCode doubles as the picker type, so onRequestPermissionsResult knows which flow to
     * resume. The order of the array sets which result the grant check reads first.
     */
    fun requestStoragePermissions(requestCode: Int) {
        requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ), requestCode
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
