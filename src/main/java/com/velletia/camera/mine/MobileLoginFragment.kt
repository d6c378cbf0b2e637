/*
 * Drives a phone-number login screen: the user enters an 11-character number, requests an SMS
 * code, then submits number and code once the agreement checkbox is ticked. Clicks go to onClick,
 * which calls the activity-scoped UserInfoViewModel, and results come back through LiveData
 * observers registered in initView, which hide the progress bar and then navigate or refresh VIP
 * state. initView runs from onFragmentFirstVisible, so listeners and observers exist only after
 * the fragment is first shown. View lookups go through requireView, so they throw if used while no
 * view exists; onDestroyView cancels the resend countdown for that reason.
 */
package com.velletia.camera.mine

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.umeng.analytics.MobclickAgent
import com.wao.common.BaseActivity
import com.wao.common.BaseFragment
import com.velletia.camera.CameraMainFragment
import com.velletia.camera.R
import com.velletia.camera.mine.viewmodule.PayViewModel
import com.velletia.camera.mine.viewmodule.PhoneLoginFailLiveData
import com.velletia.camera.mine.viewmodule.UserInfoViewModel
import com.velletia.camera.mine.viewmodule.VipViewModel

import configs.APP_MAIN
import configs.Constants
import configs.H5

import datareport.DataReporter

import helpers.EventReporter

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import service.OnBottomNavigationSelected

@Route(path = "/qmdr_mine/phonelogin")
class MobileLoginFragment : BaseFragment(), View.OnClickListener {
    /**
     * Injected by ARouter from the route arguments; the value 1 makes a successful login open the
     * main screen on the task tab instead of checking VIP status.
     */
    @Autowired
    @JvmField
    var formTask: Int = 0

    /**
     * Injected route argument; the value 1 makes a successful login post forceVip after returning,
     * so the screen sharing vipViewModule refreshes.
     */
    @JvmField
    @Autowired
    var source = 0

    /**
     * Resend countdown, kept so onDestroyView can cancel it before its callbacks touch a view that
     * is gone.
     */
    private var timer: CountDownTimer? = null
    /**
     * Each getter repeats findViewById on every access and throws IllegalStateException if the
     * fragment has no view.
     */
    private val tv_agreement_desc get() = requireView().findViewById<TextView>(R.id.tv_agreement_desc)
    private val text_title get() = requireView().findViewById<TextView>(R.id.text_title)
    private val progressbar_loading get() = requireView().findViewById<View>(R.id.progressbar_loading)
    private val toolbar get() = requireView().findViewById<Toolbar>(R.id.toolbar)
    private val button_login get() = requireView().findViewById<View>(R.id.button_login)
    private val button_send_code get() = requireView().findViewById<TextView>(R.id.button_send_code)
    private val et_input_phone get() = requireView().findViewById<EditText>(R.id.et_input_phone)
    private val et_input_safe get() = requireView().findViewById<EditText>(R.id.et_input_safe)
    private val checkbox get() = requireView().findViewById<CheckBox>(R.id.checkbox)

    /**
     * Scoped to the activity, so it is the same instance other screens in that activity use;
     * forceVip posted here reaches them.
     */
    private val vipViewModule by lazy {
        ViewModelProviders.of(BaseActivity.activity).get(VipViewModel::class.java)
    }

    private val viewModule by lazy {
        ViewModelProviders.of(BaseActivity.activity).get(UserInfoViewModel::class.java)
    }

    /**
     * Same class as viewModule but scoped to this fragment, so it is a separate instance with its
     * own bindResult.
     */
    private val bindViewModule by lazy {
        ViewModelProviders.of(this).get(UserInfoViewModel::class.java)
    }

    private val payViewModule by lazy {
        ViewModelProviders.of(this).get(PayViewModel::class.java)
    }

    private fun initView() {
        // Worked spans: in the 18-character text, indices 5..10 are the first bracketed title and
        // 12..17 the second; the end index is exclusive, hence 11 and 18, and index 11 (the
        // joining character) stays plain.
        val builder = SpannableStringBuilder().apply {
            append("阅读并同意《用户协议》和《隐私政策》")
            val span = ForegroundColorSpan(Color.parseColor("#FA4040"))
            setSpan(span, 5, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(AgreementSpan(0), 5, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(span, 12, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(AgreementSpan(1), 12, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tv_agreement_desc.text = builder
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpans.
        tv_agreement_desc.movementMethod = LinkMovementMethod.getInstance()
        text_title.text = if (Constants.IS_TOURIST) {
            "手机登录"
        } else {
            "绑定手机"
        }

        // viewModule lives in the activity, so its last loginResult can be delivered again when
        // this fragment starts observing.
        viewModule.loginResult.observe(this, Observer {
            // Drops deliveries while the fragment is only started and not resumed.
            if (lifecycle.currentState != Lifecycle.State.RESUMED)
                return@Observer
            progressbar_loading.visibility = View.GONE
            if (it.errorCode == 0) { //登录成功
                Log.e("---------->", "-------->登录成功")
                // A success with an empty user_name leaves the spinner hidden and does nothing
                // else.
                if (!TextUtils.isEmpty(it.user_name)) {
                    // Goes to the main screen, then asks the "/main/service" service to switch its
                    // bottom tab to the task module.
                    if (formTask == 1) { //去完成任务
                        router.forward(APP_MAIN)
                        (router.service("/main/service") as OnBottomNavigationSelected)
                            .switchFragment("/module_task/index")
                    } else {
                        // The result arrives through userVip, observed on the next line; the
                        // observer is added after the request is issued.
                        payViewModule.loadUserVip() //查询用户最新的 vip 状态

                        // A null value is ignored, so the screen stays open until a non-null VIP
                        // record arrives.
                        payViewModule.userVip.observe(this, Observer {
                            if (it != null) {
                                // is_vip must be exactly 1 for VIP; any other value counts as
                                // non-VIP and tells every CameraMainFragment in the parent manager
                                // to revoke permission.
                                Constants.isVip = it.is_vip == 1
                                Constants.vipTime = it.vip_expiration_time
                                if (Constants.isVip) {
                                    parentFragmentManager.fragments.filterIsInstance<CameraMainFragment>().forEach { it.setPermissionGranted(true) }

                                    DataReporter.instance.trackVip("r", "3", "1")
                                } else {
                                    parentFragmentManager.fragments.filterIsInstance<CameraMainFragment>().forEach { it.setPermissionGranted(false) }

                                    DataReporter.instance.trackVip("r", "3", "0")
                                }
                                // Leaves this screen before optionally signalling a VIP refresh to
                                // the activity-scoped model.
                                router.back()
                                if (source == 1) { //检测vip状态，同步状态
                                    Log.e("---------->", "-------->强刷vip页面")
                                    vipViewModule.forceVip.postValue(true)
                                }
                            }
                        })
                    }
                }
            } else {
                // An error with no message is ignored entirely, and the spinner stays as it is.
                if (TextUtils.isEmpty(it.errorMessage))
                    return@Observer
                // Keep the message before it is cleared so it can still be logged
                val errorMessage = it.errorMessage ?: return@Observer
                // Clearing the code to -1 and the message to empty means a redelivered copy of
                // this same object stops at the empty-message check above.
                if (router.getCurrentLocation() == "/qmdr_mine/phonelogin" && !it?.errorMessage.isNullOrEmpty()) {
                    it?.errorCode = -1
                    it.errorMessage = ""
                    Log.d("LoginError", errorMessage)
                }
                progressbar_loading.visibility = View.GONE
            }
        })
        // Shows the error once as a toast, then clears it the same way as loginResult so a
        // redelivery does not toast again.
        bindViewModule.bindResult.observe(this, Observer {
            if (it?.errorMessage != null && !it?.errorMessage.isNullOrEmpty()) { //报错信息
                if (router.getCurrentLocation() == "/qmdr_mine/phonelogin") {
                    toast(it?.errorMessage)
                    it?.errorCode = -1
                    it?.errorMessage = ""
                }
                progressbar_loading.visibility = View.GONE
            }

            // Runs after the error block; a cleared error has errorCode -1 and does not navigate.
            if (it?.errorCode != null && it?.errorCode == 0) { //绑定成功
                router.forward(APP_MAIN)
            }
        })

        toolbar?.apply {
            setNavigationOnClickListener {
                router.back()
            }
        }

        button_login.setOnClickListener(this)
        button_send_code.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v != null) {
            if (v.id == R.id.button_send_code) {
                // Length must be exactly 11 characters; content is not checked further before
                // sending.
                if (et_input_phone.text.toString().length != 11) {
                    toast(getString(R.string.phone_number_error))
                    return
                }
                viewModule.sendSmsCode(et_input_phone.text.toString())
                // Counts 60 seconds in 1-second ticks; e.g. 42,700 ms left shows 42, since the
                // division truncates.
                timer = object : CountDownTimer(60 * 1000, 1 * 1000) {
                    override fun onFinish() {
                        if (Constants.DYNC_REVIEW_STATE) {
                            button_send_code.setTextColor(
                                resources.getColor(
                                    R.color.hw_color
                                )
                            )
                            button_send_code.setBackgroundResource(R.drawable.bg_walk_button_volite)
                        } else {
                            button_send_code?.setTextColor(resources.getColor(R.color.colorPrimary))
                            button_send_code?.setBackgroundResource(R.drawable.bg_send_code)
                        }
                        button_send_code?.setText(R.string.send_safe_code)
                        button_send_code?.isClickable = true
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        // Keeps the button unclickable on every tick; onFinish restores the label
                        // and clickability.
                        button_send_code?.text = "重发(${millisUntilFinished / 1000})"
                        button_send_code?.isClickable = false
                    }
                }
                // Grey styling is applied immediately, before the first tick arrives.
                button_send_code.setTextColor(resources.getColor(R.color.c_9B9B9B))
                button_send_code.setBackgroundResource(R.drawable.bg_send_code_click)
                timer?.start()
            } else if (v.id == R.id.button_login) {
                if (!checkbox.isChecked) {
                    toast("请阅读并同意协议")
                    return
                }

                if (et_input_phone.text.toString().length != 11) {
                    toast(getString(R.string.phone_number_error))
                    return
                }
                // The code needs at least 4 characters; there is no upper limit.
                if (et_input_safe.text.toString().length < 4) {
                    toast(getString(R.string.safe_code_error))
                    return
                }

                // The login request is sent only for tourists, but the spinner below is shown in
                // both cases.
                if (Constants.IS_TOURIST) {
                    viewModule.login(
                        et_input_phone.text.toString(),
                        et_input_safe.text.toString()
                    )
                }
                progressbar_loading.visibility = View.VISIBLE
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phone_login, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further onTick/onFinish calls, which would otherwise call requireView after the
        // view is destroyed.
        timer?.let { it.cancel() }
        closeSoftInput()
    }

    /**
     * Runs once, on first visibility, so observers are not registered twice.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initView()

        // Any emission from this shared LiveData hides the spinner, whatever value it carries.
        PhoneLoginFailLiveData.instance.observe(this, Observer {
            progressbar_loading.visibility = View.GONE
        })

        EventReporter.instance.report("user_action", list = mutableListOf("null", "Login_phone_show", "null", "null"))
        DataReporter.instance.trackPage("p_lg", "s")//登录页
    }

    override fun onPause() {
        super.onPause()
        // Ends the analytics page session opened in onResume, keyed by the same simple class name.
        MobclickAgent.onPageEnd(MobileLoginFragment::class.java.simpleName)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(MobileLoginFragment::class.java.simpleName)
    }

    /**
     * index 0 opens the user agreement; every other index opens the privacy policy, both through
     * the "/qmdr_mine/secret" route with the URL as argument.
     */
    inner class AgreementSpan(var index: Int) : ClickableSpan() {
        override fun onClick(widget: View) {
            if (index == 0) {
                DataReporter.instance.trackPage("p_lg", "c_1")//用户协议
                router.push(
                    "/qmdr_mine/secret",
                    mapOf("url" to H5.USER_AGREEMENT)
                )//用户协议
            } else {
                DataReporter.instance.trackPage("p_lg", "c_2")//隐私政策
                router.push(
                    "/qmdr_mine/secret",
                    mapOf("url" to H5.PRIVACE_POLICY)
                )//隐私政策
            }

        }

        /**
         * Removes the default link underline; the red colour comes from the separate
         * ForegroundColorSpan set over the same range.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }
}
