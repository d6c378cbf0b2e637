/*
 * Shows a web page in a full-screen activity, with the routed url loaded into a WebView and the
 * routed title in the toolbar. Router injection runs first in onCreate, so the fields are filled
 * before initView reads them. The toolbar button and the back button both finish the activity
 * instead of stepping back through page history.
 */
package com.velletia.camera

import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.wao.common.ImmersiveModeUtil
import kotlin.jvm.JvmField

@Route(path = "/module_mine/index/secrets_hw")
class SecretsActivity : AppCompatActivity() {
    @JvmField
    @Autowired
    var url:String=""

    @JvmField
    @Autowired
    var title:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before initView; without it url and title stay at their empty defaults.
        ARouter.getInstance().inject(this)
        setContentView(R.layout.fragment_secrets)
        ImmersiveModeUtil.setDefaultImmersiveMode(this)
        initView()
    }

    private fun initView() {
        val nameToolBar = findViewById<TextView>(R.id.name_toolbar)
        nameToolBar.text = title
        findViewById<Toolbar>(R.id.toolbar)?.apply {
            setNavigationOnClickListener{
                finish()
            }
        }
        // Links clicked in the page open in this same WebView through SecretsWebViewClient.
        val web = findViewById<WebView>(R.id.contentView)
        web.loadUrl(url)
        // 设置Web视图
        web.webViewClient = SecretsWebViewClient()
    }

    /**
     * Closes the whole page, even when the WebView has earlier pages in its history.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        finish()
        return true
    }
}
