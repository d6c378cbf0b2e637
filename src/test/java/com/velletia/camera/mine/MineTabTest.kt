/*
 * Drives the Mine tab and the pages it opens on MainActivity against the test backend. Before each
 * test a new device id and an empty local user table are set up; openMine then starts a fresh
 * tourist, leaves the VIP page that non-VIP users are sent to and selects the third tab. Helpers
 * click, type and wait on the paused main looper, reading toasts, dialogs, DataReporter logs and
 * the clipboard. Purchases go through PayViewModel and are marked paid on the server directly,
 * while vip_info and payment_sign_list are queried synchronously to check server state. After each
 * test the activity is destroyed and the global flags are restored.
 */
package com.velletia.camera.mine

import android.app.Dialog
import android.content.ClipboardManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.velletia.camera.CameraMainFragment
import com.velletia.camera.MineFragment
import com.velletia.camera.R
import com.velletia.camera.VipFragment
import com.velletia.camera.adapter.MessageListAdapter
import com.velletia.camera.adapter.OpenOrderListAdapter
import com.velletia.camera.component.ApplyRefundDialog
import com.velletia.camera.component.CancelSubscribeDialog
import com.velletia.camera.component.ContactUsDialog
import com.velletia.camera.mine.service.MineService
import com.velletia.camera.mine.viewmodule.PayViewModel
import com.velletia.camera.mine.viewmodule.PhoneLoginFailLiveData
import com.velletia.camera.mine.viewmodule.VipViewModel
import com.wao.common.router.KueRouter
import com.ys.pay.PayManager
import com.ys.peaswalk.MainActivity
import com.zm.module_scan.repository.UserDatabaseHelper
import configs.Constants
import configs.H5
import configs.KueHttp
import configs.TokenHelper
import livedata.MemberStateLiveData
import livedata.UserAgreementLiveData
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import service.IMineService
import testing.AppTest
import java.time.Duration

/** The Mine tab and the pages it reaches, as a new user meets them, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class MineTabTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // Started once for the class; each test keeps itself apart from the others through its
            // own device id.
            AppTest.startServer()
        }
    }

    /**
     * Kept as the controller so that reset() can take the activity down through pause, stop and
     * destroy.
     */
    private lateinit var started: ActivityController<MainActivity>
    private val activity get() = started.get()
    /**
     * Set by openMine; tests that never call it must not read it.
     */
    private lateinit var mine: MineFragment

    /** A new device: its own tourist on the server, an empty local user table. */
    @Before
    fun newDevice() {
        // nanoTime makes the udi unique per test, so the server starts each test with a tourist
        // that has no orders, subscriptions or messages.
        Constants.UDI = "mine-${System.nanoTime()}"
        // Empties the locally stored user, so the settings page reads as not logged in.
        UserDatabaseHelper.getInstance().userDatabase.userInfoDao().deleteAll()
        // Cleared so that reports() sees only this test's logs.
        ShadowLog.clear()
    }

    @After
    fun reset() {
        // Only when a test built an activity, since reading an unset lateinit would throw.
        if (::started.isInitialized) started.pause().stop().destroy()
        Constants.isVip = false
        Constants.vipTime = null
        // Puts back the tourist, non-VIP defaults that the next test's openMine expects.
        Constants.IS_TOURIST = true
        PayManager.paidForTest = null
    }

    private fun top() = activity.mRouter.currentFragment
    private fun advance(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun runUntil(done: () -> Boolean) = AppTest.waitFor(30_000) { advance(200); done() }
    /**
     * Reified so the type check works at run time; waiting for isResumed means the page's
     * transaction has finished, not just begun.
     */
    private inline fun <reified T : Fragment> open(): T {
        runUntil { (top() as? T)?.isResumed == true }
        return top() as T
    }
    /**
     * requireView throws when the fragment has no view, which fails the test at the lookup.
     */
    private fun Fragment.view(id: Int): View = requireView().findViewById(id)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Fragment.text(id: Int) = requireView().text(id)
    private fun Fragment.type(id: Int, s: String) = (view(id) as EditText).setText(s)
    private fun Fragment.click(id: Int) = view(id).performClick()
    /**
     * Returns the visibilities in the order of the ids, to be compared with lists such as VISIBLE
     * then GONE.
     */
    private fun Fragment.visibility(vararg ids: Int) = ids.map { view(it).visibility }
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Advances 100 ms first so that a toast posted by the last action has been shown.
     */
    private fun toast(): String { advance(); return ShadowToast.getTextOfLatestToast() }

    /** Fills [fields], taps [id] and returns the toast that follows. */
    private fun Fragment.tap(id: Int, vararg fields: Pair<Int, String>): String {
        // Fields are typed in order before the tap, and EditTexts keep their text, so successive
        // calls only need to add the next field.
        fields.forEach { (field, s) -> type(field, s) }
        click(id)
        return toast()
    }
    private fun clipboard() = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    private fun reports() = ShadowLog.getLogsForTag("DataReporter").map { it.msg }

    /** The page's toolbar Back. */
    private fun toolbarBack() = (top()!!.view(R.id.toolbar) as Toolbar).let { bar ->
        (0 until bar.childCount).map(bar::getChildAt).first { it is ImageButton }.performClick()
    }

    /**
     * Waits until position i is bound, since rows only arrive with the page's server reply.
     */
    private fun Fragment.row(list: Int, i: Int): View {
        val rv = view(list) as RecyclerView
        runUntil { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** A tourist as the splash makes it; main screen, whose VIP page for a non-VIP user is left; the Mine tab. */
    private fun openMine() {
        (KueRouter.service("/mine/service") as IMineService).initUserTemp(2)
        // setup() runs MainActivity up to resumed; the temp user made just before means it starts
        // as a logged-in, non-VIP tourist.
        started = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The main screen pushes the VIP page with source 1 for non-VIP users, and it has to be
        // left before the tabs can be reached.
        assertEquals(1, open<VipFragment>().source)
        activity.mRouter.back()
        val main = top() as CameraMainFragment
        (main.view(R.id.hw_bottom_navigation) as BottomNavigationView).selectedItemId = R.id.hw_navigation_2
        // Index 2 of the main fragment's pages is the Mine tab.
        mine = main.getFragments()[2] as MineFragment
        // The price text appears only once the package reply is bound, so it marks the tab as
        // ready.
        runUntil { mine.isResumed && mine.text(R.id.content) == "12.9元开通" }
    }

    /** Orders a package the way the app does (PayViewModel); the test's own markPaid pays it. */
    private fun buy(goods: Int, signGoods: Int = 0): String {
        // A fresh view model of its own, not tied to any page.
        val pay = PayViewModel()
        // A nonzero signGoods orders a renewal with that sign id, and 0 a one-off package: buy(1,
        // 101) makes a renewal order, buy(2) a plain order.
        pay.loadVipOrderInfo(goods, signGoods != 0, signGoods)
        // The order info arriving means the order now exists on the server.
        AppTest.waitFor { pay.getVipInfo().value != null }
        // Marks the latest order paid and returns its number; if markPaid returns false, the test
        // fails.
        return BackendServer.lastOrderNo().also { assertTrue(BackendServer.markPaid(it)) }
    }

    private fun vipInfo(): JSONObject =
        JSONObject(KueHttp.post { url = "common/user/vip_info"; synch = true }!!.data).getJSONObject("data")

    /**
     * Counts subscriptions by asking for one page of up to 100 rows.
     */
    private fun subscriptions() = JSONObject(KueHttp.post {
        url = "common/order/payment_sign_list"; data = mapOf("page" to 1, "page_size" to 100); synch = true
    }!!.data).getJSONObject("data").getJSONArray("items").length()

    @Test
    fun mineTabShowsThePackageAndTheVipStateOfTheServer() {
        openMine()
        assertEquals("自动续费", mine.text(R.id.label))
        // For a non-VIP user the validity hint shows and order management is hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE), mine.visibility(R.id.tv_validate_desc2, R.id.btn_order_manage))
        // The price opens the VIP page (source 5); the test pays the order it makes.
        mine.click(R.id.content)
        val vip = open<VipFragment>()
        assertEquals(5, vip.source)
        runUntil { (vip.view(R.id.rv_vip_packages) as RecyclerView).adapter!!.itemCount == 3 }
        // From now on a pay click marks the order it has just made as paid, instead of failing.
        PayManager.paidForTest = { BackendServer.markPaid(BackendServer.lastOrderNo()) }
        vip.click(R.id.btn_pay)
        // The VIP page closes after a paid order.
        runUntil { top() is CameraMainFragment }
        // Redrawn on the back-stack change.
        val until = vipInfo().getString("vip_expiration_time")
        assertEquals(listOf("有效期至 $until", "继续购买"), listOf(mine.text(R.id.tv_validate_desc), mine.text(R.id.content)))
        assertEquals(listOf(View.VISIBLE, View.GONE), mine.visibility(R.id.btn_order_manage, R.id.label))
        // Shown again after the state changed elsewhere (a logout clears it).
        val tabs = (top() as CameraMainFragment).view(R.id.hw_bottom_navigation) as BottomNavigationView
        tabs.selectedItemId = R.id.hw_navigation_0
        advance()
        // Changes the VIP state while the Mine tab is hidden; selecting the tab again has to
        // redraw it.
        Constants.setVip(false)
        tabs.selectedItemId = R.id.hw_navigation_2
        advance()
        assertEquals(listOf(View.VISIBLE, View.GONE), mine.visibility(R.id.tv_validate_desc2, R.id.btn_order_manage))
        // A forced refresh reads the server's state again.
        ViewModelProviders.of(activity)[VipViewModel::class.java].forceVip.value = true
        // The server still records VIP, so order management shows again.
        runUntil { mine.view(R.id.btn_order_manage).visibility == View.VISIBLE }
        assertTrue(Constants.isVip)
        assertEquals("有效期至 $until", mine.text(R.id.tv_validate_desc))
    }

    @Test
    fun entriesOpenMessagesSettingsOrdersAndTheContactDialog() {
        openMine()
        // Each entry opens its page, and the toolbar's back button closes it again.
        for ((id, page) in listOf(R.id.message to MessageFragment::class, R.id.btn_setting to SettingFragment::class,
            R.id.btn_apply_refund to OrderManageFragment::class)) {
            mine.click(id)
            runUntil { page.isInstance(top()) && top()!!.isResumed }
            toolbarBack()
            runUntil { top() is CameraMainFragment }
        }
        assertEquals(View.GONE, mine.view(R.id.icon_message).visibility)
        mine.click(R.id.btn_contact_kefu)
        val contact = ShadowDialog.getLatestDialog() as ContactUsDialog
        contact.click(R.id.copy)
        assertEquals("000-00000000", clipboard())
        // Copying confirms with a toast.
        assertEquals("复制成功", toast())
        contact.click(R.id.close)
        assertFalse(contact.isShowing)
        mine.click(R.id.contact_view)
        // The contact row reopens the same dialog instance rather than making a new one.
        assertSame(contact, ShadowDialog.getLatestDialog())
        assertTrue(contact.isShowing)
    }

    @Test
    fun cancelSubscriptionFollowsTheSubscriptionsOfTheServer() {
        openMine()
        fun cancelDialog(): CancelSubscribeDialog {
            // The previous dialog is remembered so the wait only passes for a new one, not for one
            // still showing from before.
            val before = ShadowDialog.getLatestDialog()
            mine.click(R.id.btn_cancel_subscribe)
            runUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
            return ShadowDialog.getLatestDialog() as CancelSubscribeDialog
        }
        cancelDialog().run {
            // With no subscriptions the dialog has only a single button.
            assertEquals("当前没有订阅", text(R.id.tv_title))
            assertEquals(View.GONE, findViewById<View>(R.id.ll_two_btn).visibility)
            click(R.id.btn_i_know)
            assertFalse(isShowing)
        }
        // A stale login: the server refuses the list, its message shows and no dialog opens.
        val token = TokenHelper.getToken(activity)
        // The server rejects this token, so the list call fails with its login message.
        TokenHelper.setToken(activity, "stale")
        val shown = ShadowDialog.getLatestDialog()
        mine.click(R.id.btn_cancel_subscribe)
        runUntil { ShadowToast.getTextOfLatestToast() == "登录已失效，请重新登录" }
        // No new dialog, because the list call failed.
        assertSame(shown, ShadowDialog.getLatestDialog())
        TokenHelper.setToken(activity, token)
        // Two paid renewals with sign goods 101 make two subscriptions.
        buy(1, 101)
        buy(1, 101)
        cancelDialog().run {
            assertEquals("取消订阅", text(R.id.tv_title))
            assertEquals(View.GONE, findViewById<View>(R.id.btn_i_know).visibility)
            click(R.id.btn_sure)
            runUntil { !isShowing }
        }
        assertEquals("取消订阅成功", toast())
        // One subscription was cancelled and one is left.
        assertEquals(1, subscriptions())
        // The other one is cancelled on the subscriptions page of order management.
        mine.click(R.id.btn_apply_refund)
        val orders = open<OrderManageFragment>()
        (orders.view(R.id.tl_charge) as TabLayout).getTabAt(1)!!.select()
        // The renewal list is a child fragment of order management; single() fails if there is
        // none or more than one.
        val renew = orders.childFragmentManager.fragments.filterIsInstance<RenewOrderFragment>().single()
        val row = renew.row(R.id.rv_open_record, 0)
        // The row shows the package name, the price with two decimals and the pay method.
        assertEquals(listOf("连续包月", "12.90", "支付宝"), listOf(R.id.name, R.id.pay_money, R.id.pay_method).map { row.text(it) })
        // Run while the row is still there, so it checks that a refused page keeps it.
        refusedLoadMoreKeepsTheList(renew)
        row.findViewById<View>(R.id.cancel).performClick()
        (ShadowDialog.getLatestDialog() as CancelSubscribeDialog).click(R.id.btn_sure)
        // The empty view shows once the last subscription has been cancelled.
        runUntil { renew.view(R.id.tv_empty_record).visibility == View.VISIBLE }
        assertEquals(0, subscriptions())
        toolbarBack()
        runUntil { top() is CameraMainFragment }
        // Back on Mine, the dialog reports no subscription again.
        cancelDialog().run { advance(); assertTrue(isShowing); assertEquals("当前没有订阅", text(R.id.tv_title)) }
        // Events in order: the Mine dialog's cancel first, then the order page's cancel.
        assertEquals(listOf("event cc_s|1", "event cc_s|2"), reports().filter { it.startsWith("event cc_") })
    }

    @Test
    fun messagesArePagedWithRefreshAndLoadMore() {
        openMine()
        mine.click(R.id.message)
        var page = open<MessageFragment>()
        // A new user has no messages, so the empty view shows.
        runUntil { page.view(R.id.tv_empty_record).visibility == View.VISIBLE }
        toolbarBack()
        // Each paid renewal leaves 2 messages: 50 fill one page of 100.
        repeat(50) { buy(1, 101) }
        mine.click(R.id.message)
        page = open()
        // The adapter gives direct access to the items and their count.
        val adapter = (page.view(R.id.rv_open_record) as RecyclerView).adapter as MessageListAdapter
        val refresh = page.view(R.id.refresh_view) as SmartRefreshLayout
        fun pull(more: Boolean): Boolean {
            // Starts only from the idle state; the returned boolean tells whether the refresh or
            // load actually began.
            runUntil { refresh.state == RefreshState.None }
            return if (more) refresh.autoLoadMore() else refresh.autoRefresh()
        }
        // 50 purchases times 2 messages make 100 rows, a full first page.
        runUntil { adapter.itemCount == 100 }
        assertEquals("自动续费已开通", adapter.data[0].message_title)
        // A full page may have more: the next one is empty and the list stays.
        assertTrue(pull(more = true))
        runUntil { refresh.state == RefreshState.None }
        assertEquals(100, adapter.itemCount)
        assertEquals(View.VISIBLE, refresh.visibility)
        // One more purchase adds 2 messages, so the server now has 102.
        buy(1, 101)
        val shown = adapter.data[0]
        assertTrue(pull(more = false)) // back to page 1, read anew
        // A different object at row 0 shows that page 1 was read again, still with 100 rows.
        runUntil { adapter.data[0] !== shown && adapter.itemCount == 100 }
        assertTrue(pull(more = true))
        // Page 2 holds the 2 remaining messages: 100 + 2 = 102.
        runUntil { adapter.itemCount == 102 }
        // False: after a short page the list accepts no further load.
        assertFalse(pull(more = true)) // the last page was short
        // The renewal message's link opens the auto-renewal terms.
        val content = page.row(R.id.rv_open_record, 0).findViewById<TextView>(R.id.content)
        (content.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }.onClick(content)
        val terms = open<SecretsFragment>()
        // The web view loaded the auto-renewal terms page.
        assertEquals(H5.AUTO_RENEWAL, shadowOf(terms.view(R.id.contentView) as WebView).lastLoadedUrl)
    }

    @Test
    fun settingsShowTheUserAndOpenAgreementsLogOffAndLogin() {
        openMine()
        mine.click(R.id.btn_setting)
        val settings = open<SettingFragment>()
        // Shown once the settings page has read the empty local user.
        runUntil { settings.text(R.id.account) == "请登录" }
        assertEquals(View.GONE, settings.view(R.id.btn_logout).visibility)
        assertEquals(Constants.VERSION, settings.text(R.id.tv_app_version))
        // Each agreement row opens SecretsFragment with its own title and page.
        for ((id, title, url) in listOf(Triple(R.id.btn_user_agreement, "用户协议", H5.USER_AGREEMENT),
            Triple(R.id.btn_privacy_policy, "隐私政策", H5.PRIVACE_POLICY))) {
            settings.click(id)
            val page = open<SecretsFragment>()
            assertEquals(title, page.text(R.id.name_toolbar))
            assertEquals(url, shadowOf(page.view(R.id.contentView) as WebView).lastLoadedUrl)
            // Set to false so the check below shows that coming back sets it to true.
            UserAgreementLiveData.value = false
            // Both ways back are covered: the toolbar for one page, system back for the other.
            if (id == R.id.btn_user_agreement) toolbarBack() else activity.onBackPressed()
            runUntil { top() === settings }
            assertEquals(true, UserAgreementLiveData.value)
        }
        settings.click(R.id.btn_deregister_account)
        open<AccountLogOffFragment>()
        toolbarBack()
        runUntil { top() === settings }
        settings.click(R.id.account_layout)
        assertEquals("手机登录", open<MobileLoginFragment>().text(R.id.text_title))
    }

    /** Settings → account row → phone login page. */
    private fun openLogin(): MobileLoginFragment {
        openMine()
        mine.click(R.id.btn_setting)
        open<SettingFragment>().click(R.id.account_layout)
        return open()
    }

    private fun MobileLoginFragment.logIn(phone: String, code: String? = null) {
        type(R.id.et_input_phone, phone)
        click(R.id.button_send_code)
        // Waits until the server has issued a code for this number, then types that code unless
        // the caller passed one.
        AppTest.waitFor { BackendServer.lastCode(phone) != null }
        type(R.id.et_input_safe, code ?: BackendServer.lastCode(phone))
        (view(R.id.checkbox) as CheckBox).isChecked = true
        click(R.id.button_login)
    }

    @Test
    fun touristLogsInWithTheCodeTheServerSent() {
        openLogin().logIn("15512341234")
        val settings = open<SettingFragment>()
        // A successful login means the device is no longer a tourist.
        assertFalse(Constants.IS_TOURIST)
        assertTrue(reports().contains("vip_state r|3|0")) // the VIP state was read again
        // Only the middle four digits are masked, though they recur at the end.
        runUntil { settings.text(R.id.account) == "155****1234" }
        assertEquals(View.VISIBLE, settings.view(R.id.btn_logout).visibility)
    }

    @Test
    fun loginChecksPhoneAgreementAndCodeAndRefusesAWrongCode() {
        val page = openLogin()
        // An empty phone field is caught before any code is sent.
        assertEquals("请输入正确的手机号", page.tap(R.id.button_send_code))
        // Login checks the agreement box before it checks the phone.
        assertEquals("请阅读并同意协议", page.tap(R.id.button_login))
        (page.view(R.id.checkbox) as CheckBox).isChecked = true
        assertEquals("请输入正确的手机号", page.tap(R.id.button_login))
        // A two-digit code is refused before any request is made.
        assertEquals("请输入正确的验证码", page.tap(R.id.button_login, R.id.et_input_phone to "13812340002", R.id.et_input_safe to "12"))
        // The code is sent once a minute.
        page.click(R.id.button_send_code)
        // Runs the countdown's first tick.
        advance()
        assertTrue(page.text(R.id.button_send_code).startsWith("重发("))
        assertFalse(page.view(R.id.button_send_code).isClickable)
        // After 60 s the countdown ends and the button can be used again.
        advance(60_000)
        assertEquals("获取验证码", page.text(R.id.button_send_code))
        assertTrue(page.view(R.id.button_send_code).isClickable)
        // Adds 1 to the issued code mod 10000, padded to four digits, so it always differs: 0427
        // becomes 0428 and 9999 becomes 0000.
        val wrong = "%04d".format((BackendServer.lastCode("13812340002").toInt() + 1) % 10000)
        page.logIn("13812340002", wrong)
        // The spinner hides once the server has answered.
        runUntil { page.view(R.id.progressbar_loading).visibility == View.GONE }
        assertEquals("登录失败，验证码错误", toast())
        assertSame(page, top())
        assertTrue(Constants.IS_TOURIST)
        // The failed login leaves the member state false.
        assertEquals(false, MemberStateLiveData.value)
        // The agreement links.
        val links = (page.view(R.id.tv_agreement_desc) as TextView).text as Spanned
        for ((i, url) in listOf(H5.USER_AGREEMENT, H5.PRIVACE_POLICY).withIndex()) {
            // Span i is expected to open the i-th URL in the list.
            links.getSpans(0, links.length, ClickableSpan::class.java)[i].onClick(page.view(R.id.tv_agreement_desc))
            assertEquals(url, shadowOf(open<SecretsFragment>().view(R.id.contentView) as WebView).lastLoadedUrl)
            toolbarBack()
            runUntil { top() === page }
        }
    }

    @Test
    fun loginFromATaskGoesHomeAndADeletedAccountIsRefused() {
        openMine()
        // formTask=1 makes a successful login go back home rather than to settings.
        activity.mRouter.push("/qmdr_mine/phonelogin", mapOf("formTask" to 1))
        open<MobileLoginFragment>().logIn("13812340003")
        runUntil { top() is CameraMainFragment }
        assertFalse(Constants.IS_TOURIST)
        // ARouter's log shows the navigation to the task module's index route.
        assertTrue(ShadowLog.getLogsForTag("ARouter::").any { it.msg.contains("/module_task/index") })
        // The account is deleted on the server (the repository's call); the device is a tourist again.
        MineService.repository.userDelete()
        // The app notices the deletion and makes the device a tourist again.
        runUntil { Constants.IS_TOURIST }
        // Reset so the wait below can only pass on this login's failure.
        PhoneLoginFailLiveData.value = false
        activity.mRouter.push("/qmdr_mine/phonelogin", emptyMap())
        val page = open<MobileLoginFragment>()
        page.logIn("13812340003")
        runUntil { PhoneLoginFailLiveData.value == true && page.view(R.id.progressbar_loading).visibility == View.GONE }
        // The tip is a dialog fragment added to the activity's manager under this tag.
        val tips = activity.supportFragmentManager.findFragmentByTag("shoesAddition") as DeleteTipsDialog
        runUntil { tips.view != null }
        assertEquals("该账号已注销，如有疑问请联系在线客服", tips.text(R.id.tv_tips))
        tips.click(R.id.tv_know)
        advance()
        // Dismissed, so it is no longer added.
        assertFalse(tips.isAdded)
        assertSame(page, top())
        assertTrue(Constants.IS_TOURIST)
    }

    @Test
    fun paidOrderIsListedAndARefundIsFiled() {
        openMine()
        // Without sign goods this is a one-off order for package 2.
        val orderNo = buy(2)
        mine.click(R.id.btn_apply_refund)
        val orders = open<OrderManageFragment>()
        val open = orders.childFragmentManager.fragments.filterIsInstance<OpenOrderFragment>().single()
        val row = open.row(R.id.rv_open_record, 0)
        // The row shows the package name, the order number made above and the pay method.
        assertEquals(listOf("年度会员", orderNo, "支付宝"), listOf(R.id.name, R.id.pay_order, R.id.pay_method).map { row.text(it) })
        row.findViewById<View>(R.id.copy_email).performClick()
        assertEquals("service@mail.example", clipboard())
        assertEquals("复制QQ号成功", toast())
        row.findViewById<View>(R.id.copy).performClick()
        // On an order with no refund applied, this entry opens the refund form.
        val refund = open<RefundFragment>()
        // The order number and the amount, 68.00 here, are filled in already.
        assertEquals(listOf(orderNo, "68.00"), listOf(refund.text(R.id.order_txt), refund.text(R.id.money_txt)))
        // Checks run in order: name, phone present, phone format, each call adding one field.
        assertEquals("请输入您的称呼", refund.tap(R.id.submit))
        assertEquals("请输入您的手机号", refund.tap(R.id.submit, R.id.name to "张三"))
        assertEquals("请检查您的手机号是否填写正确", refund.tap(R.id.submit, R.id.phone to "1381234"))
        (refund.view(R.id.rd2) as RadioButton).isChecked = true
        refund.tap(R.id.submit, R.id.phone to "13812340004")
        // Submitted: the confirmation dialog appears.
        runUntil { ShadowDialog.getLatestDialog() is ApplyRefundDialog }
        ShadowDialog.getLatestDialog().click(R.id.btn_i_know)
        runUntil { top() === orders }
        // Listed again: applied, so the refund entry no longer opens.
        runUntil { ((open.view(R.id.rv_open_record) as RecyclerView).adapter as OpenOrderListAdapter).data[0].apply_refund_status == 1 }
        open.row(R.id.rv_open_record, 0).findViewById<View>(R.id.copy).performClick()
        advance()
        // The entry no longer opens anything, so order management stays on top.
        assertSame(orders, top())
        // Also checks that a refused further page keeps this list.
        refusedLoadMoreKeepsTheList(open)
    }

    /** A further page that the server refuses (a stale login) leaves the rows shown. */
    private fun refusedLoadMoreKeepsTheList(page: Fragment) {
        val refresh = page.view(R.id.refresh_view) as SmartRefreshLayout
        val token = TokenHelper.getToken(activity)
        // A stale token so the next page is refused.
        TokenHelper.setToken(activity, "stale")
        ShadowToast.reset()
        // Enabled explicitly, because autoLoadMore needs loading to be allowed.
        refresh.setEnableLoadMore(true)
        assertTrue(refresh.autoLoadMore())
        runUntil { ShadowToast.getTextOfLatestToast() == "登录已失效，请重新登录" && refresh.state == RefreshState.None }
        // The real token is restored so the rest of the test can reach the server again.
        TokenHelper.setToken(activity, token)
        // The list stays visible after the refusal.
        assertEquals(View.VISIBLE, refresh.visibility)
    }

    @Test
    fun feedbackFormChecksAndSends() {
        openMine()
        // Pushed directly, since the Mine tab is not used to reach this page.
        activity.mRouter.push("/qmdr_mine/contact", emptyMap())
        val page = open<ContactFragment>()
        page.click(R.id.copy)
        assertEquals("feedback@mail.example", clipboard())
        // Checks run in order: content, phone present, phone format; a number starting with 2
        // fails the format check.
        assertEquals("内容不能为空", page.tap(R.id.submit))
        assertEquals("手机号不能为空", page.tap(R.id.submit, R.id.content to "滤镜太少了"))
        assertEquals("请检查您的手机号是否填写正确", page.tap(R.id.submit, R.id.phone to "23812340005"))
        (page.view(R.id.rd3) as RadioButton).isChecked = true
        page.tap(R.id.submit, R.id.phone to "13812340005")
        // A successful send closes the page back to the main screen and shows the thanks toast.
        runUntil { top() is CameraMainFragment }
        assertEquals("感谢您的反馈，我们会在48小时内给您回复，请耐心等待~", toast())
    }
}
