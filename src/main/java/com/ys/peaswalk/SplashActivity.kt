/*
 * Splash screen that warms Glide's disk cache with cover and thumbnail images, prepares the
 * agreement dialog and progress bar for the base splash flow, and then sends the user to
 * MainActivity. When the base class calls jumpToMain, fetchToken makes sure a token exists,
 * creating a temporary user if it has to, with at most two attempts. Only after that does jumpPage
 * run. jumpPage sets the shared Constants flags and the global APP_MAIN route that MainActivity
 * starts with, then finishes the splash.
 */
package com.ys.peaswalk

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.fragment.app.FragmentManagerHelper
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.alibaba.android.arouter.launcher.ARouter
import com.android.sdk.ent.AgreementDialog
import com.android.sdk.ent.SplashConfig
import com.android.sdk.ent.component.LBaseActivity
import com.android.sdk.ent.impl.AgreementListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.wao.common.BaseApplication
import com.wao.common.Kue
import com.wao.common.router.KueRouter
import com.wao.common.utils.LogUtils
import com.velletia.camera.mine.viewmodule.PayViewModel
import com.ys.peaswalk.repository.MainRepository

import component.DiscolorationTextView

import configs.APP_MAIN
import configs.Constants
import configs.H5
import configs.TokenHelper
import configs.getHttp
import configs.getSp

import datareport.DataReporter
import datareport.ReportUtils

import enum_.AliveType

import app.MyApplication

import device.oaid.OaidHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import service.IMineService

import utils.AliveHelper
import utils.getLayoutId
import utils.getViewId

class SplashActivity : LBaseActivity(){
    /**
     * Created lazily on first access, which is the loadDressList call in onCreate, so the
     * ViewModel is scoped to this activity.
     */
    private val payViewModel: PayViewModel by lazy { ViewModelProviders.of(this).get(PayViewModel::class.java) }

    /**
     * The intent argument is not read. Each call sends one alive report of type LAUNCH and one
     * launch report, so a reused instance that receives onNewIntent reports again.
     */
    private fun handleLaunchIntent(intent: Intent) {
            AliveHelper.report(AliveType.LAUNCH)
        ReportUtils.reportLaunch(this)
    }

    /**
     * With no stored token, work moves to an IO coroutine that calls initUserTemp and switches to
     * Main only to navigate or show the toast. With a stored token, MainRepository.getToken() and
     * jumpPage run straight away on the calling thread.
     */
    private fun fetchToken(reTry : Boolean = false){
        if (TokenHelper.getToken(BaseApplication.app).isEmpty()) {
            GlobalScope.launch(Dispatchers.IO) {
                // 初始化临时用户
                val service = KueRouter.service("/mine/service") as IMineService
                // The attempt type is both reported and passed to initUserTemp. The first call
                // uses 2 and the retry uses 3.
                val type = if (reTry) 3 else 2
                DataReporter.onEventValue("user", "a", "$type")
                val result = service.initUserTemp(type)
                if (result){
                    // A child coroutine on Main is used because starting an activity and finishing
                    // this one must happen on the UI thread.
                    launch(Dispatchers.Main) {
                        jumpPage()
                    }
                }else{
                    // On a failed retry the user only sees the toast and stays on the splash. No
                    // further attempt is made.
                    if (reTry){
                        launch(Dispatchers.Main) {
                            Toast.makeText(this@SplashActivity,"网络不稳定或异常，请重试~",Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        // 重试
                        fetchToken(true)
                    }
                }
            }
        }else{
            MainRepository.getToken()
            jumpPage()
        }
    }

    private fun showPrivacyDialog(){
        AgreementDialog.setListener(object : AgreementListener {

            // Distinct scenes this listener has seen. It lives as long as the listener object
            // does.
            var scenes = mutableListOf<String>()

            override fun onPrivacyPolicyClick() {
                recordScene("c_2")
                ARouter.getInstance().build("/module_mine/index/secrets_hw")
                    .withString("url",H5.PRIVACE_POLICY)
                    .withString("title","隐私政策")
                    .navigation()
            }

            override fun onUserAgreementClick() {
                recordScene("c_1")
                ARouter.getInstance().build("/module_mine/index/secrets_hw")
                    .withString("url",H5.USER_AGREEMENT)
                    .withString("title","用户协议")
                    .navigation()
            }


            // Every click is logged, but only a scene not seen before is added. For example,
            // clicks c_2, c_2, c_1 give sizes 1, 1, 2. So the preference flag is written and
            // report() runs on the third click, and only once per listener.
            fun recordScene(scene : String) {
                DataReporter.onEvent("lcf",scene)
                if (scene !in this.scenes){
                    scenes.add(scene)
                    // 两个协议都点开过后才记录并上报
                    if (scenes.size == 2){
                        Kue.kue.getSp().edit {
                            putBoolean("is_user_protocol_click",true)
                        }
                        report()
                    }
                }
            }
        })
        // The layout and root view are looked up by resource name at runtime. Passing a null
        // parent leaves the view unattached until AgreementDialog uses its root.
        val view = layoutInflater.inflate(baseContext.getLayoutId("dialog_user_agreement_new"),null)
        val layout = view.findViewById<ConstraintLayout>(baseContext.getViewId("root_view"))
        view.findViewById<DiscolorationTextView>(R.id.tv_private_content).run {
            val string = this@SplashActivity.resources.getString(R.string.private_content)
            // The two bracketed titles are passed so the view can style them inside the welcome
            // text, with #666666 as the colour argument.
            setDiscolorText("欢迎来到${resources.getString(R.string.app_name)}！$string","《用户协议》","《隐私政策》",Color.parseColor("#666666"))
        }
        // The listener is registered before the layout is handed over, so clicks inside the dialog
        // reach recordScene.
        AgreementDialog.setEnabled(true)
        AgreementDialog.setCoreLayout(layout)
    }

    private fun setupProgressBar() {
        val progressbarSplashBuilder = SplashConfig.SplashConfigBuilder().apply {
                setProgressDrawable(R.drawable.progressbar_splash)
        }
        // Duration and builder are set on the shared SplashConfig, which the base class reads.
        SplashConfig.setDuration(500)
        SplashConfig.setBuilder(progressbarSplashBuilder)
    }

    /**
     *跳转到主页的方法
     */
    private fun jumpPage() {
        LogUtils.debug("LAUNCHER","jumpPage是否是审核版"+Constants.DYNC_REVIEW_STATE)
        ReportUtils.reportSplashFinish()
        //当dync_review_state 为true是审核版
        Constants.IS_PASS_SPLASH = true
        // When the review flag is false, APP_MAIN becomes "/app/index" and currentIsNormalPage is
        // true. When it is true, APP_MAIN becomes "/sport_zy/zy_index" and currentIsNormalPage is
        // false. Both branches open MainActivity and finish the splash.
        if (!Constants.DYNC_REVIEW_STATE) {
            APP_MAIN = "/app/index"
            Constants.currentIsNormalPage = APP_MAIN.equals("/app/index")
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()

        } else {
            APP_MAIN = "/sport_zy/zy_index"
            Constants.currentIsNormalPage = APP_MAIN.equals("/app/index")
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        }
    }

    override fun jumpToMain() {
        // Only exceptions thrown synchronously are caught, such as from the token lookup or the
        // stored-token branch. Failures inside the IO coroutine do not reach this catch.
        try {
            fetchToken()
        }catch (e:Exception) {
            jumpPage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If videoUrl contains ".mp4", the cover image is preloaded. Otherwise videoUrl itself is
        // preloaded. DATA caches the source bytes.
        if (Constants.videoUrl.contains(".mp4")){
            val requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
            Glide.with(applicationContext).load(Constants.coverImgUrl).apply(requestOptions).preload()
        }else{
            val requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
            Glide.with(applicationContext).load(Constants.videoUrl).apply(requestOptions).preload()
        }

        payViewModel.loadDressList()
        // Thumbnails are preloaded for the first level2 entry of the first two categories, at most
        // five each. A list of 7 loads indices 0..4. A list of 5 or fewer goes to the else branch
        // and loads all of them.
        payViewModel.dressList.observe(this, Observer { allCategory ->
            if (allCategory != null && allCategory.isNotEmpty()) {
                val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                if (allCategory[0].level2.isNotEmpty() && allCategory[0].level2[0].videos.isNotEmpty()){
                    if (allCategory[0].level2[0].videos.size > 4) {
                        for (index in 0..4)
                            Glide.with(applicationContext).load(allCategory[0].level2[0].videos[index].image_url).apply(options).preload()
                    } else {
                        for (video in allCategory[0].level2[0].videos)
                            Glide.with(applicationContext).load(video.image_url).apply(options).preload()
                    }
                }

                // The size > 1 check keeps index 1 in bounds when only one category arrives.
                if (allCategory.size > 1 && allCategory[1].level2.isNotEmpty() && allCategory[1].level2[0].videos.isNotEmpty()){
                    if (allCategory[1].level2[0].videos.size > 4) {
                        for (index in 0..4)
                            Glide.with(applicationContext).load(allCategory[1].level2[0].videos[index].image_url).apply(options).preload()
                    } else {
                        for (video in allCategory[1].level2[0].videos)
                            Glide.with(applicationContext).load(video.image_url).apply(options).preload()
                    }
                }
            }
        })



    }

    /**
     * Hook called by the base activity. It configures the dialog, reports the launch, then
     * configures the progress bar.
     */
    override fun onCreateNew(savedInstanceState: Bundle?) {
        showPrivacyDialog()
        handleLaunchIntent(intent)
        setupProgressBar()


    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { handleLaunchIntent(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtils.tag("1BaseActivity").i("onSaveInstanceState")
        // The same fragment manager call follows super in both onSaveInstanceState overloads and
        // in onStop.
        FragmentManagerHelper.noteStateNotSaved(supportFragmentManager)
    }

    override fun onStop() {
        super.onStop()
        LogUtils.tag("1BaseActivity").i("onStop")
        FragmentManagerHelper.noteStateNotSaved(supportFragmentManager)
    }

    /**
     * Posts the device oaid to "video/device/report" without blocking (synch = false). The empty
     * then block ignores the response. recordScene calls it once both agreements have been opened.
     */
    fun report() {
        Kue.kue.getHttp().post {
            url = "video/device/report"
            synch = false
            data = mapOf("oaid" to OaidHelper.getOaid(MyApplication.getContext()))
            then {
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        super.onSaveInstanceState(outState, outPersistentState)

        FragmentManagerHelper.noteStateNotSaved(supportFragmentManager)
    }
}
