/*
 * Walks the start once, inside one Robolectric test, against the local server that AppTest starts
 * before the application exists. Each next screen is found by reading the intent the previous step
 * started from the shadow application, then building that activity by hand, since Robolectric only
 * records started intents. Between steps, AppTest.waitFor runs the main looper until the app's
 * callbacks and background replies have moved it on. The shot helpers write each screen as a PNG
 * named after its step.
 */
package start

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velletia.camera.CameraMainFragment
import com.velletia.camera.R
import com.velletia.camera.SecretsActivity
import com.ys.peaswalk.MainActivity
import configs.getSp
import com.wao.common.Kue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testing.AppTest
import java.io.File
import java.time.Duration

/**
 * The program's start, as a user meets it (the README's start command runs this class): the launcher intent of the
 * manifest opens the splash, the user opens both agreement links and agrees, the temporary user is created on the
 * replacement server and the main screen shows its tabs. A screenshot of each screen goes to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class ProgramStartTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppTest.startServer()
        }
    }

    /**
     * A getter, so each use reads the application Robolectric made for the running test rather
     * than one kept from earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun launcherThroughAgreementToMainScreenWithTabs() {
        // The launcher activity as the manifest declares it; the !! fails the test at once if the
        // package has none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splashClass = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume, so a dialog it shows while
        // starting is already up on the next line.
        val splash = Robolectric.buildActivity(splashClass, launch).setup().get()
        // The cast fails the test if no dialog was shown or if the latest one is not an AndroidX
        // AlertDialog.
        val agreement = ShadowDialog.getLatestDialog() as AlertDialog
        shot(agreement.window!!.decorView, "01_agreement")

        // Button texts must match exactly; the numbered file names make the screenshots sort in
        // the order of the flow.
        for ((link, name) in listOf("《用户协议》" to "02_user_agreement", "《隐私政策》" to "03_privacy_policy")) {
            buttonWithText(agreement.window!!.decorView, link).performClick()
            // nextStartedActivity removes the intent it returns, so each click is checked against
            // its own start; a null here fails at component!!.
            val page = shadowOf(app).nextStartedActivity
            assertEquals(SecretsActivity::class.java.name, page.component!!.className)
            shot(Robolectric.buildActivity(SecretsActivity::class.java, page).setup().get(), name)
        }
        assertTrue(Kue.kue.getSp().getBoolean("is_user_protocol_click", false))

        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // 100 ms of looper time lets the splash draw before its shot; the further 600 ms, 700 ms
        // in all, advance its timers before the wait for the next activity begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        shot(splash, "04_splash")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        var next: android.content.Intent? = null
        // The intent is kept once seen, because a second read of nextStartedActivity would return
        // the following intent or null.
        AppTest.waitFor { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        AppTest.waitFor { main.mRouter.currentFragment != null }
        // single() fails the test unless exactly one CameraMainFragment is attached; the instance
        // is kept so later waits can compare by identity.
        val mainPage = main.supportFragmentManager.fragments.filterIsInstance<CameraMainFragment>().single()
        // A new user is expected to be routed to the VIP page before the camera page.
        AppTest.waitFor { main.mRouter.getCurrentLocation() == "/qmdr_mine/vip" }
        shot(main, "05_vip_for_new_user")
        main.onBackPressed()
        // Going back may either return to the camera page or show a dialog; either one ends the
        // wait, and any dialog is dismissed on the next line.
        AppTest.waitFor { main.mRouter.currentFragment === mainPage || ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog()?.dismiss()
        // Forwarding to the camera index route makes the kept CameraMainFragment current,
        // whichever way the back press went.
        main.mRouter.forward("/module_camera/camera_index")
        AppTest.waitFor { main.mRouter.currentFragment === mainPage }

        val tabs = mainPage.requireView().findViewById<BottomNavigationView>(R.id.hw_bottom_navigation)
        for ((index, item) in listOf(R.id.hw_navigation_0, R.id.hw_navigation_1, R.id.hw_navigation_2).withIndex()) {
            tabs.selectedItemId = item
            // Waits until the page reports the tab's position; for hw_navigation_2, at index 2,
            // the shot is then named 08_tab_2.
            AppTest.waitFor { mainPage.getSelectedIndex() == index }
            shot(main, "0${6 + index}_tab_$index")
        }
    }

    /**
     * Searches depth first in child order. runCatching turns a subtree's NoSuchElementException
     * into null so the search goes on, and the exception is thrown for this view only when no
     * child matches.
     */
    private fun buttonWithText(view: View, text: String): Button =
        if (view is Button && view.text == text) view
        else (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { runCatching { buttonWithText(g.getChildAt(it), text) }.getOrNull() } }
            ?: throw NoSuchElementException(text)

    private fun shot(activity: Activity, name: String) = shot(activity.window.decorView, name)

    private fun shot(view: View, name: String) {
        // createBitmap rejects a zero width or height, so a view that is not yet laid out gives a
        // 1×1 image instead of an exception.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The folder is relative to the working directory; a file with the same name is
        // overwritten.
        val dir = File("target/screens").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
