/*
 * Drives the VIP purchase page with Robolectric against the backend that AppTest starts once per
 * class. Each test logs in a fresh tourist by device id and launches MainActivity, then waits
 * until the VIP page it pushes shows three server packages. Tests then click views directly and
 * read toasts, DataReporter logs and the backend's last order number. They also query vip_info
 * synchronously to compare the client's VIP state with the server's. Constants.isVip and
 * PayManager.paidForTest are global, so reset() restores them after every test and no purchase
 * leaks into the next test.
 */
package com.velletia.camera

import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jl.module_camera.component.DetainmentDialog
import com.jl.module_camera.component.DetainmentDialog2
import com.velletia.camera.data.CloseVipLiveData
import com.wao.common.BaseActivity
import com.wao.common.BaseApplication
import com.wao.common.router.KueRouter
import com.ys.pay.PayManager
import com.ys.peaswalk.MainActivity
import configs.Constants
import configs.KueHttp
import configs.TokenHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class VipFragmentTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // Started once for the whole class, because every test and helper below talks to it
            // through KueHttp.
            AppTest.startServer()
        }
    }

    @After
    fun reset() {
        // Static flags outlive a test in the same JVM; if the paid test left this true, later
        // tests would not be pushed to the VIP page.
        Constants.isVip = false
        // With null, a pay click goes down the normal pay path, which here ends in the
        // uninstalled-client failure that the buying test expects.
        PayManager.paidForTest = null
    }

    /**
     * A getter, so each read sees the router's current top fragment as tests push and pop pages.
     */
    private val current get() = BaseActivity.activity.mRouter.currentFragment

    /**
     * Synchronous, so the assertion sees the server's answer at once; the !! and getJSONObject
     * throw when the call fails, which fails the test.
     */
    private fun vipInfo(): JSONObject =
        JSONObject(KueHttp.post { url = "common/user/vip_info"; synch = true }!!.data).getJSONObject("data")

    /** A new tourist on the main screen, which pushes the VIP page for a non-VIP user; waits for its packages. */
    private fun openFromMain(udi: String): VipFragment {
        // The udi gives each test its own tourist on the server, so orders and VIP state from
        // other tests never show up.
        val login = KueHttp.post { url = "common/login/temp"; data = mapOf("udi" to udi); synch = true }!!
        // The token is stored before the activity starts, so the main screen starts as this
        // logged-in, non-VIP tourist.
        TokenHelper.setToken(BaseApplication.app, JSONObject(login.data).getJSONObject("data").getString("token"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Three rows means the package reply has arrived and been bound; the safe calls keep the
        // condition false while another fragment is on top.
        AppTest.waitFor { (current as? VipFragment)?.view?.findViewById<RecyclerView>(R.id.rv_vip_packages)?.adapter?.itemCount == 3 }
        return current as VipFragment
    }

    private fun VipFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /** The package rows, laid out (the paused looper draws no frame by itself). */
    private fun VipFragment.rows() = requireView().findViewById<RecyclerView>(R.id.rv_vip_packages).apply {
        // Exact 1000 by 2000 px specs give every row room to be created; without this layout pass
        // getChildAt would return null.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    private fun toastAfter(action: () -> Unit): String {
        // Reset first so an earlier toast can't satisfy the wait; only toasts with the unpaid
        // prefix count, so unrelated toasts are skipped.
        ShadowToast.reset()
        action()
        AppTest.waitFor { ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast().startsWith("支付未完成") }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun nonVipOnMainScreenLandsOnVipPageWithServerPackages() {
        val page = openFromMain("vip-open")
        // Source 1 is what the main screen passes; the Mine tab's price opens the same page with
        // 5.
        assertEquals(1, page.source)
        val rows = page.rows()
        // Reads one text view inside the i-th laid-out row.
        val row = { i: Int, id: Int -> rows.getChildAt(i).findViewById<TextView>(id).text.toString() }
        assertEquals(listOf("连续包月", "年度会员", "终身会员"), (0..2).map { row(it, R.id.tv_name) })
        assertEquals("12.9元", row(0, R.id.tv_price))
        assertEquals("自动续费", row(0, R.id.tv_label))
        // default_pay_way 3 is Alipay; the agreement comes from video/pay_conf
        assertTrue(page.requireView().findViewById<RadioButton>(R.id.rb_alipay).isChecked)
        AppTest.waitFor { page.requireView().findViewById<TextView>(R.id.tv_pay_conf).text == "开通即同意《自动续费服务协议》" }
    }

    @Test
    fun buyingLeavesTheOrderUnpaidAndTheUserNonVip() {
        val page = openFromMain("vip-buy")
        // Cleared so that the reports checked below come only from these two payments.
        ShadowLog.clear()
        // package 0 is a renewal: Alipay order with its sign_goods_id
        assertEquals("支付未完成：未安装支付客户端", toastAfter { page.click(R.id.btn_pay) })
        // Recorded to show that the WeChat payment below creates a separate order.
        val alipayOrder = BackendServer.lastOrderNo()
        // package 1 by WeChat: common/order/submit
        page.rows().getChildAt(1).performClick()
        page.click(R.id.rb_wechat)
        toastAfter { page.click(R.id.btn_pay) }
        assertNotEquals(alipayOrder, BackendServer.lastOrderNo())
        val reports = ShadowLog.getLogsForTag("DataReporter").map { it.msg }
        // The two report lines differ only in their second and third fields, one per payment
        // attempt, and carry the same failure message.
        assertTrue(reports.contains("p_f 1|1|4000|未安装支付客户端||0"))
        assertTrue(reports.contains("p_f 1|2|-1|未安装支付客户端||0"))
        assertFalse(Constants.isVip)
        // A failed payment must grant VIP neither on the client nor on the server.
        assertEquals(0, vipInfo().getInt("is_vip"))
        assertTrue(current === page)
    }

    @Test
    fun closingShowsRetentionDialogsToNonVipAndJustLeavesForVip() {
        val page = openFromMain("vip-close")
        page.click(R.id.iv_close)
        // The first dialog is a child fragment tagged detainment; waiting for its view avoids
        // reading it before onCreateView.
        AppTest.waitFor { page.childFragmentManager.findFragmentByTag("detainment")?.view != null }
        val first = page.childFragmentManager.findFragmentByTag("detainment") as DetainmentDialog
        assertEquals("获得12.9元试用会员权益", first.requireView().findViewById<TextView>(R.id.txt_title).text.toString())
        first.requireView().findViewById<View>(R.id.iv_close).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the countdown's first tick
        // Closing the first dialog opens a plain Dialog, so it is found through ShadowDialog and
        // not the fragment manager.
        val second = ShadowDialog.getLatestDialog() as DetainmentDialog2
        assertTrue(second.isShowing)
        assertTrue(second.findViewById<TextView>(R.id.time)!!.text.startsWith("限时优惠 00:"))
        assertEquals("88", second.findViewById<TextView>(R.id.pay_money)!!.text.toString())
        // WeChat is not installed here: the dialog refuses it; Alipay orders the discounted package and stays unpaid
        second.findViewById<View>(R.id.wechat_bg)!!.performClick()
        second.findViewById<View>(R.id.pay)!!.performClick()
        // The WeChat choice is refused with this toast; the Alipay attempt that follows still ends
        // unpaid.
        AppTest.waitFor { ShadowToast.getTextOfLatestToast() == "未安装微信~" }
        second.findViewById<View>(R.id.alipay_bg)!!.performClick()
        toastAfter { second.findViewById<View>(R.id.pay)!!.performClick() }
        second.findViewById<View>(R.id.iv_close)!!.performClick()
        // Closing the second dialog leaves the VIP page for the camera main fragment.
        AppTest.waitFor { current is CameraMainFragment }
        assertFalse(second.isShowing)

        KueRouter.push("/qmdr_mine/vip", mapOf("source" to 5))
        AppTest.waitFor { (current as? VipFragment)?.view != null }
        assertEquals(5, (current as VipFragment).source)
        // Set only after the page opened, so the close handling is what sees the VIP state.
        Constants.isVip = true
        (current as VipFragment).click(R.id.iv_close)
        AppTest.waitFor { current is CameraMainFragment }
        // The latest dialog is still the old one: a VIP user's close opens no retention dialog.
        assertTrue(ShadowDialog.getLatestDialog() === second)
    }

    @Test
    fun paymentMarkedPaidByTheTestRefreshesVipAndCloses() {
        val page = openFromMain("vip-paid")
        // The hook pays, on the server, the order the click has just created, so the page goes on
        // as if the payment succeeded.
        PayManager.paidForTest = { BackendServer.markPaid(BackendServer.lastOrderNo()) }
        page.click(R.id.btn_pay)
        // Any other top fragment means the page refreshed VIP and closed itself.
        AppTest.waitFor { current !is VipFragment }
        assertTrue(Constants.isVip)
        assertEquals(1, vipInfo().getInt("is_vip"))
        assertEquals(true, CloseVipLiveData.value?.isFinish)
    }
}
