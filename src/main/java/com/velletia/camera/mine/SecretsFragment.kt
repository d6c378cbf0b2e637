/*
 * Shows a web page inside the app with a toolbar title, both taken from the route's "url" and
 * "title" parameters. The settings screen opens it for the user agreement and privacy policy. The
 * view is wired in onViewCreated and keeps every link click inside the same WebView. Leaving by
 * the toolbar arrow or the back key first posts true to UserAgreementLiveData and then pops the
 * route.
 */
package com.velletia.camera.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.umeng.analytics.MobclickAgent
import com.wao.common.BaseFragment
import com.wao.common.utils.LogUtils
import com.velletia.camera.R
import kotlin.jvm.JvmField
import livedata.UserAgreementLiveData

@Route(path = "/qmdr_mine/secret")
class SecretsFragment : BaseFragment() {
    /**
     * Filled from the route parameter of the same key, such as the "url" and "title" entries that
     * SettingFragment passes. It stays empty if the caller leaves the key out.
     */
    @Autowired
    @JvmField
    var url: String = ""
    @Autowired
    @JvmField
    var title: String = ""


    private fun initView() {
        requireView().findViewById<TextView>(R.id.name_toolbar).text = title
        val toolbar: Toolbar? = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar?.setNavigationOnClickListener {
            // The flag is posted before router.back(), so observers get it as this page closes.
            UserAgreementLiveData.liveData.postValue(true)
            router.back()
        }
        LogUtils.tag("SecretsFragment").d("########${url}")
        val webView = requireView().findViewById<WebView>(R.id.contentView)
        webView.loadUrl(url)

        requireView().findViewById<WebView>(R.id.contentView).webViewClient = SecretsWebViewClient()

    }

    /**
     * Returns true from both overloads and reloads the target itself, so any link opens in this
     * WebView and never in an outside browser. The String overload serves older WebView versions.
     */
    class SecretsWebViewClient : WebViewClient() {

        //高版本
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            view?.loadUrl(request?.url?.toString())
            return true

        }

        //高版本以下
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            view?.loadUrl(url)
            return true
        }

    }

    /**
     * Mirrors the toolbar arrow, and returning true marks the back press as handled here.
     */
    override fun onBackPressed(): Boolean {
        UserAgreementLiveData.liveData.postValue(true)
        router.back()
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_secrets, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
    }

    override fun onPause() {
        super.onPause()
        // Paired with onPageStart in onResume, so the analytics session covers only the time the
        // page is in the foreground.
        MobclickAgent.onPageEnd(SecretsFragment::class.java.simpleName)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(SecretsFragment::class.java.simpleName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
