/*
 * Builds MainActivity under Robolectric and checks how KueRouter keeps its stack of route
 * fragments. Push hides the page beneath and injects the parameters. Back pops one route, and once
 * only the index route is left it finishes the activity. Forward pops back to a route already on
 * the stack, or pushes it if it is not there. The Back key is offered to the top fragment before
 * the router. Each test starts from a freshly built activity whose index route is the camera main
 * page, and reads the top fragment only through top().
 */
package com.wao.common.router

import androidx.recyclerview.widget.RecyclerView
import com.velletia.camera.CameraMainFragment
import com.velletia.camera.R
import com.velletia.camera.VipFragment
import com.velletia.camera.mine.RefundFragment
import com.velletia.camera.mine.SecretsFragment
import com.ys.peaswalk.MainActivity
import configs.APP_MAIN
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
import testing.AppTest

/** The router's stack in MainActivity, over the app's real routes. */
@RunWith(RobolectricTestRunner::class)
class KueRouterTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // Runs once for the class, before any test builds an activity.
            AppTest.startServer()
        }
    }

    private lateinit var main: MainActivity
    private lateinit var mainPage: CameraMainFragment
    /**
     * A getter, so it always reads mRouter from the activity that start() built last.
     */
    private val router get() = main.mRouter

    @Before
    fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This instance is kept so later asserts can check identity: popping must return to the
        // same page, not a new one.
        mainPage = router.currentFragment as CameraMainFragment
        assertEquals("/module_camera/camera_index", router.getCurrentLocation())
    }

    /** Waits until a [T] is on top, shown and resumed. */
    private inline fun <reified T> top(): T {
        // Resumed and not hidden together exclude a fragment that is added but still beneath
        // another or not yet started.
        AppTest.waitFor { router.currentFragment.let { it != null && it is T && it.isResumed && !it.isHidden } }
        return router.currentFragment as T
    }

    @Test
    fun pushInjectsParamsOnTopAndBackPopsUntilTheActivityFinishes() {
        KueRouter.push("/qmdr_mine/refund", mapOf("order" to "NO1", "money" to "12.9", "orderId" to 7))
        val refund = top<RefundFragment>()
        // orderId is injected as an Int, not as text, so the expected list is typed Any.
        assertEquals(listOf<Any>("NO1", "12.9", 7), listOf(refund.orderNo, refund.money, refund.orderId))
        assertTrue(mainPage.isHidden)
        KueRouter.back()
        assertSame(mainPage, top<CameraMainFragment>())
        assertFalse(refund.isAdded)
        assertFalse(main.isFinishing)
        // Only the index route is left, so this back finishes the activity instead of popping.
        KueRouter.back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun forwardPopsBackToARouteInTheStackOrPushesANewOne() {
        router.forward("/qmdr_mine/refund")
        val refund = top<RefundFragment>()
        KueRouter.push("/qmdr_mine/secret", mapOf("url" to "about:blank", "title" to "用户协议"))
        val secret = top<SecretsFragment>()
        // The refund route is already below the secret page, so forward pops back to that same
        // instance and removes the secret page rather than pushing a new refund page.
        router.forward("/qmdr_mine/refund")
        assertSame(refund, top<RefundFragment>())
        assertFalse(secret.isAdded)
        KueRouter.push("/qmdr_mine/secret", mapOf("url" to "about:blank", "title" to "用户协议"))
        top<SecretsFragment>()
        // Forwarding to APP_MAIN removes both pages above the index in one call.
        KueRouter.forward(APP_MAIN)
        assertSame(mainPage, top<CameraMainFragment>())
        assertTrue(main.supportFragmentManager.fragments.none { it is RefundFragment || it is SecretsFragment })
        // An empty path returns to the route at the index (CutOutFragment's "back home")
        KueRouter.push("/qmdr_mine/refund", emptyMap())
        top<RefundFragment>()
        // Index 0 is the camera main page at the bottom of the stack.
        router.forward("", 0)
        assertSame(mainPage, top<CameraMainFragment>())
    }

    @Test
    fun backPressAsksTheTopFragmentFirst() {
        KueRouter.push("/qmdr_mine/refund", emptyMap())
        val refund = top<RefundFragment>()
        KueRouter.push("/qmdr_mine/secret", mapOf("url" to "about:blank", "title" to "用户协议"))
        top<SecretsFragment>()
        // The agreement page pops itself and consumes Back: only one route goes
        main.onBackPressed()
        assertSame(refund, top<RefundFragment>())
        // The refund page leaves Back to the router
        main.onBackPressed()
        assertSame(mainPage, top<CameraMainFragment>())
        // A non-VIP user's VIP page keeps Back for its retention dialog
        KueRouter.push("/qmdr_mine/vip", mapOf("source" to 1))
        // Waits until the package list shows three items, so the page has loaded before Back is
        // pressed.
        AppTest.waitFor { (router.currentFragment as? VipFragment)?.view?.findViewById<RecyclerView>(R.id.rv_vip_packages)?.adapter?.itemCount == 3 }
        val vip = router.currentFragment as VipFragment
        main.onBackPressed()
        // The dialog is looked up by its tag in the VIP page's own child fragment manager, while
        // the router's top stays the VIP page.
        AppTest.waitFor { vip.childFragmentManager.findFragmentByTag("detainment") != null }
        assertSame(vip, router.currentFragment)
    }
}
