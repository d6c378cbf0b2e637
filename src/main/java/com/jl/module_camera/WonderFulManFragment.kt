/*
 * Hosts the main screen: a bottom navigation bar that switches among three child fragments in one
 * container, plus a contact button shown only to VIP users. onActivityCreated picks the starting
 * tab, wires the bar and seeds a default database row. onFragmentFirstVisible loads VIP status,
 * and its observer sets global flags and toggles the contact layout through the companion's static
 * view references. Tab switches hide the previous child and show or add the next one, keeping
 * currentIndex in step with the fragments list. A granted camera permission leads to the camera
 * route.
 */
package com.jl.module_camera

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
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.MyApplication
import com.alibaba.android.arouter.facade.annotation.Route
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velletia.camera.HomeFragment
import com.velletia.camera.MineFragment
import com.velletia.camera.core.data.UserVipBean
import com.velletia.camera.funnypic.LogPrinter
import com.velletia.camera.funnypic.room.AddPicEntity
import com.velletia.camera.funnypic.room.FunnyPicDataBase
import com.velletia.camera.funnypic.widget.ContactDialog
import com.velletia.camera.mine.viewmodule.PayViewModel
import com.luck.picture.lib.dialog.PictureCustomDialog
import com.luck.picture.lib.permissions.PermissionChecker
import com.zm.common.BaseActivity
import com.zm.common.BaseFragment
import com.zm.common.ImmersiveModeUtil
import com.zm.common.Kue
import com.zm.common.router.KueRouter
import com.zm.common.utils.LogUtils
import com.zm.common.utils.ToastUtils
import com.zm.common.utils.ZMThreadUtils
import configs.Constants
import configs.FKUtils
import configs.getSp
import datareport.ReportHelper
import datareport.ReportUtils
import helpers.DataReportHelper
import helpers.DataReportHelperUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Calendar

class WonderFulManFragment : BaseFragment(),
    BottomNavigationView.OnNavigationItemSelectedListener , ActivityCompat.OnRequestPermissionsResultCallback{


    /**
     * These are set in onActivityCreated and cleared in onDestroyView; checkFirstItem and
     * refreshContactLayout do nothing without them.
     */
    companion object{
        private var navigationView : BottomNavigationView? = null
        /**
         * When the first tab was removed in onActivityCreated, item 0 is the home tab.
         */
        fun checkFirstItem() {
            navigationView?.menu?.getItem(0)?.setChecked(true)
        }

        private var contactLayout : RelativeLayout? = null
        fun refreshContactLayout(show: Boolean) {
            // 在主线程中更新UI
            CoroutineScope(Dispatchers.Main).launch {
                if (show) {
                    contactLayout?.visibility = View.VISIBLE
                } else {
                    contactLayout?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Index into fragments: 0 is DressFragment, 1 is HomeFragment, 2 is MineFragment. It must
     * always name the child that is currently shown, because switchFragment hides that one.
     */
    var currentIndex = 0


    /**
     * Only set here, and it is set after every permission result, whether granted or denied.
     */
    var permissionRequested = false
    private val payViewModel by lazy {
        ViewModelProviders.of(this).get(PayViewModel::class.java)
    }

    /**
     * Created with the host, so each host instance owns its own three children. The tab indices in
     * onNavigationItemSelected depend on this order.
     */
    val fragments : MutableList<Fragment> = mutableListOf(DressFragment(), HomeFragment(), MineFragment())


    /**
     * Children are kept alive and only hidden, so their state survives tab changes. A child is
     * added the first time it is shown. commitAllowingStateLoss lets a switch go through after
     * state was saved, at the risk of that switch being lost on restore.
     */
    private fun switchFragment(lastfragment: Int, index: Int) {

        val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
        transaction.hide(fragments.get(lastfragment))
        if (!fragments.get(index).isAdded()) {
            transaction.add(R.id.hw_main_pager, fragments.get(index))
        }
        transaction.show(fragments.get(index)).commitAllowingStateLoss()
    }

    fun requestCameraPermission(requestCode: Int) {

        // Only one permission is requested, so onRequestPermissionsResult checks just
        // grantResults[0].
        requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)
    }

    protected fun showPermissionDialog(errorMsg: String?) {
        if (requireActivity().isFinishing()) {
            return
        }
        val dialog = PictureCustomDialog(context, R.layout.picture_wind_base_dialog)
        val dialogCancel = false
        // The dialog can only be closed through its two buttons.
        dialog.setCancelable(dialogCancel)
        dialog.setCanceledOnTouchOutside(dialogCancel)
        val btn_cancel = dialog.findViewById<Button>(R.id.btn_cancel)
        val btn_commit = dialog.findViewById<Button>(R.id.btn_commit)
        btn_commit.text = getString(R.string.picture_go_setting)
        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        val tv_content = dialog.findViewById<TextView>(R.id.tv_content)
        tvTitle.text = getString(R.string.picture_prompt)
        tv_content.text = errorMsg
        btn_cancel.setOnClickListener(View.OnClickListener {
            if (!requireActivity().isFinishing()) {
                dialog.dismiss()
            }
        })
        btn_commit.setOnClickListener(View.OnClickListener {
            if (!requireActivity().isFinishing()) {
                dialog.dismiss()
            }
            // Opens the app's system settings page even when the activity is finishing and the
            // dialog was not dismissed.
            PermissionChecker.launchAppDetailsSettings(context)
        })
        dialog.show()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Starting at 1 skips the dress tab. The check below also removes that tab's menu item.
        currentIndex = if(FKUtils.isShowDressTab()) 0 else 1

        navigationView = requireView().findViewById<BottomNavigationView>(R.id.hw_bottom_navigation)
        contactLayout = requireView().findViewById<RelativeLayout>(R.id.contact_layout)

        requireView().findViewById<BottomNavigationView>(R.id.hw_bottom_navigation)
            .setOnNavigationItemSelectedListener(this)
        requireView().findViewById<BottomNavigationView>(R.id.hw_bottom_navigation)
            .itemIconTintList = null

        if(currentIndex == 1) {
            navigationView?.menu?.removeItem(R.id.hw_navigation_0)
        }

        // The starting child goes in with replace. Later children are added by switchFragment into
        // the same container.
        childFragmentManager.beginTransaction()
            .replace(R.id.hw_main_pager, fragments.get(currentIndex))
            .show(fragments.get(currentIndex))
            .commit()

        // Inserts a type-1 row only when none exists, so repeated launches keep a single row. Its
        // numeric field is the current time times 100; a clock of 1,000 ms stores 100,000.
        FunnyPicDataBase.getDatabase(requireContext()).getAddPicDao().apply {
            val list = getByType(1)
            if(list.isEmpty()) {
                insert(AddPicEntity(1,"",System.currentTimeMillis() * 100))
                LogPrinter.print("---------->" + getAll() + " ")
            }
        }
    }

    /**
     * This method returns true on every path, so the press is always consumed here. A faked press
     * only clears its flag. When canClick() is false, the app goes to the home screen; otherwise a
     * toast asks for a second press.
     */
    override fun onBackPressed(): Boolean {
        if (BaseFragment.isPressBackFakeed) {
            BaseFragment.isPressBackFakeed = false
            return true
        }
        if (!canClick()) {
            super.onBackPressed()
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
        } else {
            val toast = Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.BOTTOM, 0, 300)
            toast.show()
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wonderful_man, container, false)
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        // The load starts before the observer is attached. The LiveData delivers its latest value
        // to the observer once the fragment's lifecycle is active.
        payViewModel.loadUserVip()
        // VipObserver is a single shared object, but observing with this ties each registration to
        // this fragment's lifecycle.
        payViewModel.getUserVip().observe(this, VipObserver)


        KueRouter.init("/mine/service")

        //冷启动 统计
        if(MyApplication.isColdStart()) {
            // The reports run 3000 ms later on a worker thread, then clearColdStart is called.
            ZMThreadUtils.runDelayInSubThread(3000L) {
                LogUtils.tag("report online").d("MainFragment 冷启动 onLine 上报 ")
                DataReportHelper.reportEvent("", mapOf("campaign_id" to "app_active"))
                DataReportHelperUtils.reportAction("online", emptyList(), "View:MainFragment")
                Log.e("--------->","-------->ColdStartState")
                ReportHelper.reportParams("o", mutableListOf("", "", "", "", "", "1"))
                MyApplication.clearColdStart()
            }
        }

        //判断是否是每天第一次进入
        if(getSp(Kue.kue).getBoolean("sh_first_day_${Calendar.getInstance().get(Calendar.DAY_OF_YEAR)}",true)) {
            getSp(Kue.kue).edit {
                putBoolean("sh_first_day_${Calendar.getInstance().get(Calendar.DAY_OF_YEAR)}",false)
            }
        }
        if (activity != null) {
            // The window comes from BaseActivity's static activity, while the color comes from
            // this fragment's own activity.
            BaseActivity.activity.window.decorView.background =
                ColorDrawable(ContextCompat.getColor(requireActivity(), R.color.light_white))
            ImmersiveModeUtil.quitFullScreen(requireActivity())
            ImmersiveModeUtil.setStatusBarTransparent(requireActivity())
            ImmersiveModeUtil.setStatusBarDarkMode(requireActivity(), true)
        }

        requireView().findViewById<RelativeLayout>(R.id.contact_layout).setOnClickListener {
            val dialog = ContactDialog(requireContext())
            // A dim amount of 0 keeps the screen behind the dialog undarkened.
            dialog.window?.setDimAmount(0f)
            dialog.show()
        }

    }

    /**
     * Each menu id maps to the fragments index of the same number. Reselecting the current tab
     * runs no transaction but still returns true. An unknown id returns false, so the bar does not
     * select it.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        if(id == R.id.hw_navigation_0) {
            if (currentIndex != 0) {
                switchFragment(currentIndex, 0)
                currentIndex = 0
            }
            return true
        } else if(id == R.id.hw_navigation_1) {
            if (currentIndex != 1) {
                switchFragment(currentIndex, 1)
                currentIndex = 1
            }
            return true
        } else if(id == R.id.hw_navigation_2) {
            if (currentIndex != 2) {
                switchFragment(currentIndex, 2)
                currentIndex = 2
            }
            return true
        }
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The request code is ignored, so any permission result is handled as the camera request.
        permissionRequested = true
        if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.getRouter().push("/qmdr_mine/camera")
        } else {
            ToastUtils.toast("请打开相机权限")
        }

    }

    @SuppressLint("LogNotTimber")
    override fun onResume() {
        super.onResume()
    }

    override fun onVisible() {
        super.onVisible()
        // 页面可见
        ReportUtils.setPageVisible(true)
    }



    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing these stops the companion from holding views of a destroyed layout. After this,
        // checkFirstItem and refreshContactLayout do nothing until the next onActivityCreated.
        navigationView = null
        contactLayout = null
    }

    private object VipObserver : Observer<UserVipBean> {
        /**
         * A null bean is ignored. is_vip equal to 1 means VIP. Every non-VIP value pushes the VIP
         * route with source 1, hides the contact layout and reports "0". A VIP value shows the
         * layout and reports "1".
         */
        override fun onChanged(bean: UserVipBean?) {
            bean?.let {
                Constants.isVip = (it.is_vip == 1)
                Constants.vipTime = it.vip_expiration_time
                Constants.canShow = true
                if (!Constants.isVip) {
                    KueRouter.push("/qmdr_mine/vip", mapOf("source" to 1))
                }

                if(Constants.isVip) {
                    refreshContactLayout(true)
                    ReportHelper.reportStatus("r","1","1")
                } else {
                    refreshContactLayout(false)
                    ReportHelper.reportStatus("r","1","0")
                }
            }
        }
    }

}
