/*
 * Settings screen that shows the login state, the app version and links to the agreements, account
 * cancellation and logout. When the fragment first becomes visible, it asks the activity-scoped
 * UserInfoViewModel to load and refresh the user, then wires the views. The account row is filled
 * by reading the online user from the local database on an IO thread and applying it on the main
 * thread. That read runs once at setup and again whenever UserLiveData emits, so logins and
 * logouts show up here.
 */
package com.velletia.camera.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.facade.annotation.Route
import com.wao.common.BaseActivity
import com.wao.common.BaseFragment
import com.velletia.camera.R
import com.velletia.camera.mine.viewmodule.PayViewModel
import com.velletia.camera.mine.viewmodule.UserInfoViewModel
import configs.Constants
import configs.H5
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livedata.UserLiveData
import com.zm.module_scan.repository.UserDatabaseHelper

@Route(path = "/qmdr_mine/setting")
class SettingFragment : BaseFragment() {


    private val payViewModel: PayViewModel by lazy {
        ViewModelProviders.of(this).get(PayViewModel::class.java)
    }
    /**
     * Scoped to BaseActivity.activity rather than this fragment, so it is shared with other
     * screens that use the same activity.
     */
    private val viewModel: UserInfoViewModel by lazy {
        ViewModelProviders.of(BaseActivity.activity).get(UserInfoViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }


    private fun updateUserUI() {
        GlobalScope.launch(Dispatchers.Main) {
            val u = withContext(Dispatchers.IO) {
                UserDatabaseHelper.getInstance().userDatabase.userInfoDao()
                    .getOnlineUser()
            }
            // The query resumes after the IO switch, so the activity may be finishing or the page
            // gone by then. A null user leaves the views unchanged.
            if (u != null && activity?.isFinishing == false && view != null) {
                // Tourists see the login prompt and no logout button, whatever phone number is
                // stored.
                if (Constants.IS_TOURIST) {
                    requireView().findViewById<TextView>(R.id.account).text = "请登录"
                    requireView().findViewById<TextView>(R.id.btn_logout).visibility = View.GONE
                } else {
                    // If no phone number is bound, the views keep their layout defaults.
                    if (!u.bingPhone.isNullOrEmpty()) {
                        // Mask the middle four digits of the bound phone number
                        val maskedPhone = u.bingPhone!!.replaceRange(3, 7, "****")
                        requireView().findViewById<TextView>(R.id.account).text = maskedPhone
                        requireView().findViewById<TextView>(R.id.btn_logout).visibility = View.VISIBLE
                    }
                }

            }
        }

    }

    private fun initView() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            router.back()
        }
        // The map keys match SecretsFragment's url and title fields, which that page reads from
        // the route.
        requireView().findViewById<TextView>(R.id.btn_user_agreement).setOnClickListener {
            router.push(
                "/qmdr_mine/secret",
                mapOf(
                    "url" to  H5.USER_AGREEMENT,
                    "title" to "用户协议"
                )
            )

        }
        requireView().findViewById<TextView>(R.id.btn_privacy_policy).setOnClickListener {
            router.push(
                "/qmdr_mine/secret",
                mapOf(
                    "url" to  H5.PRIVACE_POLICY,
                    "title" to "隐私政策"
                )
            )
        }
        requireView().findViewById<TextView>(R.id.btn_deregister_account).setOnClickListener {
            router.push(
                "/qmdr_mine/logoff"
            )
        }

        requireView().findViewById<TextView>(R.id.tv_app_version).text =
            Constants.VERSION

        updateUserUI()
        // Tapping the row opens phone login only for tourists; for others it does nothing.
        requireView().findViewById<RelativeLayout>(R.id.account_layout).setOnClickListener {
            if (Constants.IS_TOURIST) {
                router.push("/qmdr_mine/phonelogin")
            }
        }
        // Bound to this fragment's lifecycle, so each user change reruns the database read and
        // redraws the row while the page is alive.
        UserLiveData.liveData.observe(this) {
            updateUserUI()

        }
        requireView().findViewById<TextView>(R.id.btn_logout).setOnClickListener {
            viewModel.logout()

        }
    }

    /**
     * Views are wired only here and not in onViewCreated, so listeners and the observer are set up
     * once, on first visibility.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        viewModel.loadUserInfo()
        viewModel.refreshUserState()
        initView()

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
