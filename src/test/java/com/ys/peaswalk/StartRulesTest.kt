/*
 * Runs SplashActivity and MainActivity under Robolectric to check the start-up rules. With the
 * server unreachable, the temp user is tried twice, a toast is shown and the splash stays. A
 * stored token skips user creation. The isLocalBB flag removes the dress tab and selects home. Two
 * Back presses within the window send the user to the home screen. splash() marks the agreement as
 * accepted and clears the log first, so userReports() reads only the DataReporter lines from that
 * one start.
 */
package com.ys.peaswalk

import android.content.Context
import android.content.Intent
import android.os.Looper
import app.MyApplication
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velletia.camera.CameraMainFragment
import com.velletia.camera.HomeFragment
import com.velletia.camera.R
import configs.TokenHelper
import configs.serverUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testing.AppTest
import java.net.ServerSocket
import java.time.Duration

/** The start's rules: the temp user's failure, a stored token, the hidden dress tab, double Back on the main page. */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppTest.startServer()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The splash of a user who agreed on an earlier start, run to its jumpToMain. */
    private fun splash(): SplashActivity {
        app.getSharedPreferences("ent_sdk", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).commit()
        ShadowLog.clear()
        // Advancing the main looper by 600 ms lets the splash's posted steps run through to
        // jumpToMain before the test inspects it.
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { looper.idleFor(Duration.ofMillis(600)) }
    }

    private fun userReports() = ShadowLog.getLogsForTag("DataReporter").map { it.msg }.filter { it.startsWith("user ") }

    @Test
    fun unreachableServerRetriesTheTempUserOnceThenToastsAndStays() {
        val saved = serverUrl
        // Port 0 makes the OS choose a free port, and closing the socket at once leaves nothing
        // listening there, so every request fails to connect.
        serverUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        try {
            val splash = splash()
            AppTest.waitFor { ShadowToast.showedToast("网络不稳定或异常，请重试~") }
            // Each attempt logs a start line and a failure line; the first number changes from 2
            // to 3 between the two attempts, and no third attempt follows.
            assertEquals(listOf("user a|2", "user af|2|-1|未知", "user a|3", "user af|3|-1|未知"), userReports())
            assertNull(shadowOf(app).nextStartedActivity)
            assertFalse(splash.isFinishing)
        } finally {
            // serverUrl is a shared top-level setting, so it is restored even when an assertion
            // fails; otherwise later tests would hit the dead port.
            serverUrl = saved
        }
    }

    @Test
    fun storedTokenGoesOnToMainWithoutCreatingAUser() {
        TokenHelper.setToken(app, "stored-token")
        val splash = splash()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        assertTrue(userReports().isEmpty())
        // The stored token is kept as it was and is not replaced by a new login.
        assertEquals("stored-token", TokenHelper.getToken(app))
    }

    @Test
    fun riskFlagHidesTheDressTabAndHomeShowsFirst() {
        MyApplication.instance!!.isLocalBB = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = main.mRouter.currentFragment as CameraMainFragment
        // With the flag on, the page at index 1 is the one that gets resumed.
        AppTest.waitFor { page.getFragments()[1].isResumed }
        val tabs = page.requireView().findViewById<BottomNavigationView>(R.id.hw_bottom_navigation)
        // The menu is left with exactly two items, in this order.
        assertEquals(listOf(R.id.hw_navigation_1, R.id.hw_navigation_2), (0 until tabs.menu.size()).map { tabs.menu.getItem(it).itemId })
        assertEquals(R.id.hw_navigation_1, tabs.selectedItemId)
        assertEquals(1, page.getSelectedIndex())
        assertTrue(page.getFragments()[1] is HomeFragment)
        // The fragment at index 0 is never added, yet it keeps its slot, so home stays at index 1.
        assertFalse(page.getFragments()[0].isAdded)
    }

    @Test
    fun doubleBackOnTheMainPageGoesToTheHomeScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = main.mRouter.currentFragment
        // Each call resets the toast record first, so its result tells whether this single press
        // showed the toast.
        val back = { ShadowToast.reset(); main.onBackPressed(); ShadowToast.showedToast("再按一次退出程序") }
        assertTrue(back())
        // 2100 ms is 100 ms past the 2 s window, so the next press counts as a first press again.
        looper.idleFor(Duration.ofMillis(2100))
        // Past the 2 s window the first Back only toasts again
        assertTrue(back())
        assertNull(shadowOf(app).nextStartedActivity)
        // A second press inside the window shows no toast and starts the home-screen intent
        // instead.
        assertFalse(back())
        val home = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        // Going home leaves the router's top page and the activity as they were.
        assertSame(page, main.mRouter.currentFragment)
        assertFalse(main.isFinishing)
    }
}
