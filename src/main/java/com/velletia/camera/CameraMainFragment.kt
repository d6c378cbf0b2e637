/*
 * Hosts a bottom-navigation screen that swaps among three child fragments, tracks VIP status and
 * handles a camera permission request. onActivityCreated picks the starting tab from
 * FKUtils.isShowDressTab, drops the first menu item when that tab is hidden, stores the navigation
 * and contact views in companion fields, and adds one type-1 AddPicEntity when none exists. Item
 * selection goes through switchFragment, which keeps selectedIndex in step with the shown child.
 * VipObserver writes Constants and toggles the contact layout through the companion, so
 * onActivityCreated must run before selectFirstTab or refreshContactLayout is called.
 */
package com.velletia.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.MyApplication
import com.alibaba.android.arouter.facade.annotation.Route
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.dialog.PictureCustomDialog
import com.luck.picture.lib.permissions.PermissionChecker
import com.wao.common.BaseActivity
import com.wao.common.BaseFragment
import com.wao.common.ImmersiveModeUtil
import com.wao.common.Kue
import com.wao.common.router.KueRouter
import com.wao.common.utils.LogUtils
import com.wao.common.utils.ToastUtils
import com.wao.common.utils.ZMThreadUtils
import com.jl.module_camera.DressFragment
import com.velletia.camera.core.data.UserVipBean
import com.velletia.camera.funnypic.LogPrinter
import com.velletia.camera.funnypic.room.AddPicDao
import com.velletia.camera.funnypic.room.FunnyPicDataBase
import com.velletia.camera.funnypic.room.AddPicEntity
import com.velletia.camera.funnypic.widget.ContactDialog
import com.velletia.camera.mine.viewmodule.PayViewModel
import configs.Constants
import configs.FKUtils
import configs.sp
import datareport.DataReporter
import datareport.ReportUtils
import helpers.DataReportHelper
import helpers.EventReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * ARouter registers this class under the path, so it can be opened by route string.
 */
@Route(path = "/module_camera/camera_index")
class CameraMainFragment: BaseFragment(), BottomNavigationView.OnNavigationItemSelectedListener,
    ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * List order fixes every index used below: 0 is DressFragment, 1 HomeFragment, 2 MineFragment,
     * matching menu ids hw_navigation_0 to hw_navigation_2. Each instance is created once and
     * reused on every switch.
     */
    private val fragments: List<Fragment> = arrayListOf(
        DressFragment(),HomeFragment(), MineFragment()
    )

    /**
     * Position in fragments of the child now shown; onActivityCreated resets it to 1 when the
     * dress tab is hidden.
     */
    private var selectedIndex = 0

    private val viewModel by lazy {
        // ViewModelProviders.of(this) scopes the model to this fragment, and the lazy block defers
        // creation until onFragmentFirstVisible first uses it.
        ViewModelProviders.of(this).get(PayViewModel::class.java)
    }

    companion object {
        /**
         * These lateinit fields are assigned in onActivityCreated; reading them earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var navigationView: BottomNavigationView
        private lateinit var contactLayout: RelativeLayout

        /** Selects the menu item at position 0, which shows its tab. */
        fun selectFirstTab() {
            // When the dress item was removed, position 0 is the home item, so this selects
            // whichever tab is first.
            navigationView.selectedItemId = navigationView.menu.getItem(0).itemId
        }

        fun refreshContactLayout(show: Boolean){
            // Posting to the main dispatcher lets callers on any thread change the view; each call
            // builds a new scope.
            CoroutineScope(Dispatchers.Main).launch {
                if (show){
                    contactLayout.visibility = View.VISIBLE
                }else{
                    // GONE rather than INVISIBLE also releases the layout's space.
                    contactLayout.visibility = View.GONE
                }
            }
        }
    }


    /**
     * Hides the old child and attaches the new one only on its first display, after which show is
     * enough. Example: going from 1 to 2 the first time hides HomeFragment, adds MineFragment into
     * hw_main_pager, then shows it.
     */
    private fun switchFragment(lastfragment: Int, index: Int) {
        val transaction = childFragmentManager.beginTransaction()
        transaction.hide(fragments[lastfragment])
        if (!fragments[index].isAdded) {
            transaction.add(
                R.id.hw_main_pager, fragments[index]
            )
        }
        // commitAllowingStateLoss commits even after the state has been saved; the change may then
        // be missing after a restore.
        transaction.show(fragments[index]).commitAllowingStateLoss()
    }

    override fun onBackPressed(): Boolean {
        // A shared flag swallows exactly one back press and clears itself.
        if (BaseFragment.isPressBackFakeed) {
            BaseFragment.isPressBackFakeed = false
            return true
        }
        if (canClick().not()) {
            super.onBackPressed()
            // When canClick() is false, the home intent sends the user to the launcher instead of
            // finishing the activity; every branch returns true, so the press is always consumed.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
            return true
        } else {
            val toast = Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.BOTTOM, 0, 300)
            toast.show()
            return true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_camera_main,container,false)
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        viewModel.loadUserVip()
        // The shared VipObserver instance is tied to this fragment's lifecycle, so it stops
        // receiving once the fragment is destroyed.
        viewModel.userVip.observe(this, VipObserver.instance)
        KueRouter.init("/mine/service")

        if (MyApplication.isColdStart){
            // Cold-start reports run on a background thread 3000 ms later and then mark the
            // cold-start state as reported.
            ZMThreadUtils.runDelayInSubThread(3000) {
                LogUtils.tag("report online").d("MainFragment 冷启动 onLine 上报 ")
                DataReportHelper.report("", mapOf("campaign_id" to "app_active"))
                EventReporter.report("online", arrayListOf(), "View:MainFragment")
                Log.e("--------->", "-------->ColdStartState")
                DataReporter.reportWithList("o", arrayListOf("","","","","","1"))
                MyApplication.setHasReportedColdStartState()
            }
        }

        // Clears today's first-day flag once it is still set
        if (Kue.kue.sp.getBoolean("sh_first_day_${Calendar.getInstance().get(Calendar.DAY_OF_YEAR)}", true)){
            // The key embeds the day of year, e.g. day 45 gives "sh_first_day_45", so each day
            // starts unset and counts as first by the true default.
            val sp = Kue.kue.sp
            val editor = sp.edit()
            editor.putBoolean("sh_first_day_${Calendar.getInstance().get(Calendar.DAY_OF_YEAR)}", false)
            editor.apply()
        }

        // Runs only while attached to an activity, then paints the window background and switches
        // the status bar to transparent with dark icons.
        activity?.let {
            val window = BaseActivity.activity.window
            val decorView = window.decorView
            val color = ContextCompat.getColor(requireActivity(), R.color.light_white)
            decorView.background = ColorDrawable(color)
            ImmersiveModeUtil.quitFullScreen(requireActivity())
            ImmersiveModeUtil.setStatusBarTransparent(requireActivity())
            ImmersiveModeUtil.setStatusBarDarkMode(requireActivity(), true)
        }

        contactLayout.setOnClickListener {
            DataReporter.reportWithValue("mi_kf", "3")
            val dialog = ContactDialog(requireContext())
            if (dialog.window != null) {
                // Zero dim keeps the screen behind the contact dialog from darkening.
                dialog.window?.setDimAmount(0f)
            }
            dialog.show()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starting index 1 means the home tab opens first when the dress tab is hidden.
        selectedIndex = if ((FKUtils.isShowDressTab()).not()) 1 else 0
        navigationView = requireView().findViewById(R.id.hw_bottom_navigation)
        contactLayout = requireView().findViewById(R.id.contact_layout)
        navigationView.setOnNavigationItemSelectedListener(this)
        navigationView.itemIconTintList = null
        if (selectedIndex == 1) {
            // With hw_navigation_0 removed, its branch in onNavigationItemSelected can no longer
            // fire, so DressFragment stays unreachable.
            navigationView.menu.removeItem(R.id.hw_navigation_0)
        }
        // The first child is placed directly; because switchFragment checks isAdded, it will not
        // be added a second time later.
        childFragmentManager.beginTransaction()
            .replace(R.id.hw_main_pager, fragments[selectedIndex])
            .show(fragments[selectedIndex])
            .commit()

        // 添加一张空白图片
        val requireContext = requireContext()
        val dao: AddPicDao = FunnyPicDataBase.getDatabase(requireContext).getAddPicDao()
        val pic: MutableList<AddPicEntity> =
            dao.getByType(1)
        // Inserts a single type-1 entry with an empty image only when none exists, so recreating
        // the fragment does not duplicate it.
        if (pic.isEmpty()){
            dao.insert(AddPicEntity(
                1,
                image = "",
                timestamp = System.currentTimeMillis() * 100
            ))
            LogPrinter.print("---------->${dao.getAll()} ")
        }
    }

    /**
     * Each branch switches only when the target differs and returns true so the item shows as
     * selected; unknown ids return false.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.hw_navigation_0 -> {
                if (selectedIndex != 0) {
                    switchFragment(selectedIndex, 0)
                    selectedIndex = 0
                }
                return true
            }
            R.id.hw_navigation_1 -> {
                if (selectedIndex != 1) {
                    switchFragment(selectedIndex, 1)
                    selectedIndex = 1
                }
                return true
            }
            R.id.hw_navigation_2 -> {
                if (selectedIndex != 2) {
                    switchFragment(selectedIndex, 2)
                    selectedIndex = 2
                }
                return true
            }
        }
        return false
    }

    /**
     * Changed only by onRequestPermissionsResult and setPermissionGranted.
     */
    private var permissionGranted: Boolean = false

    fun getFragments(): List<Fragment> {
        return fragments
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    fun requestCameraPermission(requestCode: Int) {
        // The answer arrives in onRequestPermissionsResult, which handles every requestCode the
        // same way.
        requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)
    }

    fun isPermissionGranted(): Boolean {
        return permissionGranted
    }

    fun setPermissionGranted(permissionGranted: Boolean) {
        this.permissionGranted = permissionGranted
    }

    fun setSelectedIndex(selectedIndex: Int) {
        this.selectedIndex = selectedIndex
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as on a cancelled request, counts as denied; only the first entry
        // is read, matching the single CAMERA request.
        permissionGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (permissionGranted) {
            getRouter().push("/qmdr_mine/camera")
        } else {
            ToastUtils.toast("请打开相机权限")
        }
    }

    protected fun showPermissionDialog(content: String?) {
        // Skips the dialog when the activity is finishing, since its window is going away.
        if (requireActivity().isFinishing) {
            return
        }
        val dialog =
            PictureCustomDialog(context, com.luck.picture.lib.R.layout.picture_wind_base_dialog)
        // Both flags make the dialog dismissable only through its two buttons.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val btnCancel = dialog.findViewById<Button>(com.luck.picture.lib.R.id.btn_cancel)
        val btnCommit = dialog.findViewById<Button>(com.luck.picture.lib.R.id.btn_commit)
        btnCommit.text = getString(com.luck.picture.lib.R.string.picture_go_setting)
        val tvTitle = dialog.findViewById<TextView>(com.luck.picture.lib.R.id.tvTitle)
        val tvContent = dialog.findViewById<TextView>(com.luck.picture.lib.R.id.tv_content)
        tvTitle.text = getString(com.luck.picture.lib.R.string.picture_prompt)
        tvContent.text = content
        btnCancel.setOnClickListener {
            if (requireActivity().isFinishing.not()) {
                dialog.dismiss()
            }
        }
        btnCommit.setOnClickListener {
            if (requireActivity().isFinishing.not()) {
                dialog.dismiss()
            }
            // Opens the app's system settings page after dismissing, so the user can grant the
            // permission there.
            PermissionChecker.launchAppDetailsSettings(context)
        }
        dialog.show()
    }

    @SuppressLint("LogNotTimber")
    override fun onResume() {
        super.onResume()
    }

    /**
     * Null values are ignored. Every non-null value rewrites Constants.isVip, vipTime and canShow;
     * a non-VIP value also pushes the VIP page with source 1 each time it arrives.
     */
    class VipObserver : Observer<UserVipBean?> {
        override fun onChanged(vipBean: UserVipBean?) {
            if (vipBean != null) {
                // Only is_vip == 1 counts as VIP.
                Constants.isVip = vipBean.is_vip == 1
                Constants.vipTime = vipBean.vip_expiration_time
                Constants.canShow = true
                if (!Constants.isVip) {
                    KueRouter.push("/qmdr_mine/vip", mapOf("source" to 1))
                }
                if (Constants.isVip) {
                    refreshContactLayout(true)
                    DataReporter.reportWithValues("r", "1", "1")
                } else {
                    refreshContactLayout(false)
                    DataReporter.reportWithValues("r", "1", "0")
                }
            }
        }

        companion object {
            /**
             * One shared instance is reused by every observe call.
             */
            val instance = VipObserver()
        }
    }

    override fun onVisible() {
        super.onVisible()
        // Marks the reporting state as visible each time this fragment becomes visible.
        ReportUtils.setVisible(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
