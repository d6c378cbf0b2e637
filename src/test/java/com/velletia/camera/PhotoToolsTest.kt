/*
 * Tests the photo tools end to end on a Robolectric MainActivity backed by AppTest's server: the
 * age change, the frame cut-out, the home template lists and the VIP or trial gate. Before each
 * test a tourist user is created as at start-up, and the VIP page that a non-VIP user sees first
 * is closed. Photos are small generated PNGs, and the picker screen is skipped by calling its
 * static result listener directly. Refused replies are produced by swapping the stored token,
 * which a finally block always puts back.
 */
package com.velletia.camera

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import com.sdks.layeredimageview.LayeredImageViewContainer
import com.velletia.camera.api.TemplateApi
import com.velletia.camera.api.util.HashUtil
import com.velletia.camera.api.util.LocalStorage
import com.velletia.camera.component.TipsDialog
import com.velletia.camera.utils.ImageSaver
import com.wao.common.router.KueRouter
import com.ys.peaswalk.MainActivity
import configs.Constants
import configs.TokenHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import service.IMineService
import testing.AppTest
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Native graphics give bitmaps real pixels, so the tests can compare colours, export layers and
 * tell a generated result from the original.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoToolsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppTest.startServer()
        }
    }

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Both read the current activity each time they are used, so after recreate they follow the
     * new instance; top throws when no fragment is shown.
     */
    private val router get() = activity.mRouter
    private val top get() = router.currentFragment!!

    @Before
    fun start() {
        // What the splash does first: a tourist user (off the main thread, as there).
        thread { (KueRouter.service("/mine/service") as IMineService).initUserTemp(2) }.join()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Granted up front, so the tools' storage access does not wait on a permission request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A new user is non-VIP, so the main page first opens the VIP page.
        AppTest.waitFor { top is VipFragment }
        router.back()
        idle()
    }

    @After
    fun reset() {
        // isVip is a static that would otherwise carry over into the next test, and tests that do
        // not set it expect a non-VIP user.
        Constants.isVip = false
    }

    /**
     * Runs the main-looper tasks due within the next 100 ms of the paused clock; most steps call
     * it after a click.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** A PNG on a grey ground (its shade tells photos apart); with a person, a coloured block in the middle. */
    private fun photo(shade: Int, person: Boolean = true): String {
        val bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(shade, shade, shade)) }
        // The block covers 30..90 across and 30..150 down on the 120×160 picture; without it the
        // server finds no person.
        if (person) Canvas(bitmap).drawRect(30f, 30f, 90f, 150f, Paint().apply { color = Color.rgb(200, 80, 40) })
        // The file name comes from the shade and the flag, so photo(150) writes photo150true.png
        // in filesDir. Different shades give different bytes, and so different content hashes for
        // the age cache.
        return File(activity.filesDir, "photo$shade$person.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
    }

    private fun home(): HomeFragment {
        activity.findViewById<View>(R.id.hw_navigation_1).performClick()
        idle()
        return (top as CameraMainFragment).getFragments()[1] as HomeFragment
    }

    /**
     * Idles after every click, so the page the click opens is in place before the next step.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /** Opens the picker with [open] and hands it back [path], as the picker's result. */
    private fun pick(path: String, open: () -> Unit) {
        // Resets the picker's last-click time by reflection, so opening the picker again soon
        // after an earlier pick is not dropped as a double click.
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        // Clearing the listener first means the non-null listener found after open() is the one
        // this tap set up; if open() never reaches the picker, the onResult call fails with a
        // NullPointerException.
        PictureSelectionConfig.listener = null
        open()
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { compressPath = path }))
        idle()
    }

    private fun clickItem(list: RecyclerView, position: Int, beforeIdle: () -> Unit = {}) {
        // Scrolling and idling first lay out the row; otherwise findViewHolderForAdapterPosition
        // could return null for an off-screen position.
        list.scrollToPosition(position)
        idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // beforeIdle runs after the click but before the looper runs, so callers can act while a
        // reply is still undelivered.
        beforeIdle()
        idle()
    }

    private fun shown(fragment: Fragment, id: Int) =
        (fragment.requireView().findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap

    private fun visible(fragment: Fragment, id: Int) = fragment.requireView().findViewById<View>(id).visibility == View.VISIBLE

    private fun generate(page: ChangeAgeFragment, position: Int) {
        clickItem(page.requireView().findViewById(R.id.rv_age_list), position)
        // The loading overlay going away is the sign that the answer has arrived.
        AppTest.waitFor { !visible(page, R.id.rel_loading_anim) }
    }

    @Test
    fun changeAgeOlderRevertSaveThenYounger() {
        // As a VIP user, choosing an age generates a result at once instead of opening the VIP
        // page.
        Constants.isVip = true
        val path = photo(150)
        pick(path) { home().requireView().click(R.id.cl_get_old) }
        val older = top as ChangeAgeFragment
        assertEquals("变老", older.requireView().findViewById<android.widget.TextView>(R.id.tv_change_desc).text)
        // Ages run from 10 to 80 in steps of ten, so position 7 is age 80 and position 3 is age
        // 40.
        assertEquals(listOf(10, 20, 30, 40, 50, 60, 70, 80), older.ageAdapter.data.map { it.age })
        generate(older, 7)
        assertFalse(visible(older, R.id.ll_person_error))
        // A generated result is a different bitmap object from originBitmap; the revert below puts
        // back that same object.
        assertNotSame(older.originBitmap, shown(older, R.id.iv_result))
        // Revert shows the original again, and Back then leaves without asking.
        older.requireView().click(R.id.icon_revoke)
        assertSame(older.originBitmap, shown(older, R.id.iv_result))
        assertFalse(older.onBackPressed())
        generate(older, 7)
        older.requireView().click(R.id.iv_save)
        val saved = top as SavePictureFragment
        // The age page opens the save page with pageSource 2 and the saver's current file name.
        assertEquals(2, saved.pageSource)
        assertEquals(ImageSaver.fileName, saved.fileName)
        // A width above zero shows that the saved picture was decoded into the example view.
        assertTrue(shown(saved, R.id.iv_example)!!.width > 0)

        router.forward("", 0)
        idle()
        pick(path) { home().requireView().click(R.id.cl_get_young) }
        val younger = top as ChangeAgeFragment
        assertEquals(80, younger.ageAdapter.getItem(0).age)
        generate(younger, 7)
        assertNotSame(younger.originBitmap, shown(younger, R.id.iv_result))
        // Back with an unsaved result asks first: stay keeps the page, leave goes back.
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as TipsDialog).findViewById<View>(R.id.btn_tips_stay).performClick()
        idle()
        assertSame(younger, top)
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as TipsDialog).findViewById<View>(R.id.btn_tips_leave).performClick()
        idle()
        assertTrue(top is CameraMainFragment)

        // Back while an age is still being made (before the looper can deliver its reply): the reply comes to a page that is gone.
        pick(path) { home().requireView().click(R.id.cl_get_old) }
        // Position 3 is age 40. Back is pressed between the click and the idle, so the page is
        // gone before its reply can be delivered. The wait below shows that the answer still
        // reaches the cache under the photo's hash and age 40.
        clickItem((top as ChangeAgeFragment).requireView().findViewById(R.id.rv_age_list), 3) { activity.onBackPressed() }
        assertTrue(top is CameraMainFragment)
        AppTest.waitFor { LocalStorage.getInstance(activity).getAgeInfo(HashUtil.hashFile(File(path)), 40) != null }
    }

    @Test
    fun frameCutOutSavedThenMakeAnotherFromSavedPage() {
        Constants.isVip = true
        val path = photo(160)
        pick(path) { home().requireView().click(R.id.btn_images_border) }
        val cutOut = top as CutOutFragment
        assertEquals("相框", cutOut.templateInfo!!.title)
        AppTest.waitFor { !visible(cutOut, R.id.rel_cutout) }
        val layers = cutOut.requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result)
        // One role: the single person in the generated photo becomes one layer.
        assertEquals(1, layers.roles.size)
        // The frame's own template comes first among the sub-category templates.
        val templates = cutOut.requireView().findViewById<RecyclerView>(R.id.rv_sub_templates).adapter as CutOutFragment.SubTemplateAdapter
        assertEquals(cutOut.templateInfo!!.templateName, templates.getItem(0).templateName)
        cutOut.requireView().click(R.id.btn_save)
        val saved = top as SavePictureFragment
        assertEquals(1, saved.pageSource)
        // The saved file sits in the app's external generate_result_img folder and is not empty.
        assertTrue(File(activity.getExternalFilesDir("generate_result_img"), saved.fileName).length() > 0)

        // Make another: a template of the grid and the same photo (its cut-out now comes from the cache).
        val grid = saved.requireView().findViewById<RecyclerView>(R.id.rv_template)
        assertEquals(10, grid.adapter!!.itemCount)
        val template = (grid.adapter as SavePictureFragment.TemplateAdapter).getItem(0)
        // The grid item opens the picker itself, so the click goes inside pick; a cut-out started
        // from the save page has pageSource 4.
        pick(path) { clickItem(grid, 0) }
        val another = top as CutOutFragment
        assertEquals(4, another.pageSource)
        assertEquals(template.templateName, another.templateInfo!!.templateName)
        AppTest.waitFor { !visible(another, R.id.rel_cutout) }
        assertEquals(1, another.requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result).roles.size)
    }

    @Test
    fun templateListOfATitleLeadsToItsCutOut() {
        Constants.isVip = true
        val home = home()
        home.requireView().click(R.id.tab2)
        // Tab 2 shows a single HomeListFragment whose root view is the RecyclerView itself.
        val list = home.childFragmentManager.fragments.single() as HomeListFragment
        val rv = list.requireView() as RecyclerView
        val first = (rv.adapter as SavePictureFragment.TemplateAdapter).getItem(0)
        assertEquals(TemplateApi.getTitleList()[0].title, first.title)
        // The bundled data's pictures ship with the app: the thumbnail loads, and the frame's background and
        // foreground show around the person.
        val thumbnail = rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.img_template)
        // idle() sits inside the wait, so each poll also runs the main looper, which the image
        // load needs before it can set the drawable.
        AppTest.waitFor { idle(); thumbnail.drawable != null }
        val templateColour = (thumbnail.drawable as BitmapDrawable).bitmap.getPixel(0, 0)
        pick(photo(170)) { clickItem(rv, 0) }
        val cutOut = top as CutOutFragment
        assertEquals(first.templateName, cutOut.templateInfo!!.templateName)
        assertEquals(1, cutOut.pageSource)
        val layers = cutOut.requireView().findViewById<LayeredImageViewContainer>(R.id.iv_cutout_result)
        // A corner pixel of 0 is fully transparent, so the wait lasts until the exported layers
        // have something drawn at the corner.
        AppTest.waitFor { idle(); !visible(cutOut, R.id.rel_cutout) && layers.exportBitmap(1f).getPixel(0, 0) != 0 }
        val result = layers.exportBitmap(1f)
        // The composite's corner differs from the thumbnail's, yet the thumbnail's colour appears
        // somewhere in the composite, which shows the template's pictures are drawn around the
        // person.
        assertNotEquals(templateColour, result.getPixel(0, 0))
        assertTrue(IntArray(result.width * result.height).also { result.getPixels(it, 0, result.width, 0, 0, result.width, result.height) }
            .contains(templateColour))
    }

    @Test
    fun homeTabIsPortraitAndSurvivesARecreatedActivity() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.packageManager.getActivityInfo(activity.componentName, 0).screenOrientation)
        home()
        // The system restores the home lists (each with its title) before the main page is opened again.
        controller.recreate()
        // recreate swaps in a new activity instance, so the field must be read again; router and
        // top follow it.
        activity = controller.get()
        idle()
        // Either page is accepted, because reopening the main page can show the VIP page again for
        // this non-VIP user.
        assertTrue(router.currentFragment is CameraMainFragment || router.currentFragment is VipFragment)
    }

    @Test
    fun failedRepliesShowTheErrorPanels() {
        Constants.isVip = true
        // No person in the photo: the server refuses the cut-out.
        pick(photo(180, person = false)) { home().requireView().click(R.id.btn_images_border) }
        val cutOut = top as CutOutFragment
        AppTest.waitFor { visible(cutOut, R.id.ll_no_person) }
        // With no person found, Save keeps the cut-out page open and Back is not consumed.
        cutOut.requireView().click(R.id.btn_save)
        assertSame(cutOut, top)
        assertFalse(cutOut.onBackPressed())

        // A token the server does not know: the age change is refused, and the page locks until retried.
        val token = TokenHelper.getToken(activity)
        TokenHelper.setToken(activity, "unknown")
        try {
            router.forward("", 0)
            idle()
            pick(photo(190)) { home().requireView().click(R.id.cl_get_old) }
            val age = top as ChangeAgeFragment
            // Position 2 is age 30, and the refused reply brings up the error panel.
            generate(age, 2)
            assertTrue(visible(age, R.id.ll_person_error))
            assertFalse(age.operable)
            assertSame(age.originBitmap, shown(age, R.id.iv_result))
        } finally {
            // Restoring the token in finally keeps the real token for later tests, even when an
            // assertion fails.
            TokenHelper.setToken(activity, token)
        }
    }

    @Test
    fun ageResultsAreCachedByPhotoContentAndAge() {
        val answers = ArrayList<Int>()
        val callback = object : TemplateApi.ImageCallback() {
            // Success records the reply's error code and failure records -1, so a refusal shows up
            // as any entry that is not 0.
            override fun onSuccess(type: Int, errCode: Int, bitmap: Bitmap?) { answers += errCode }
            override fun onFailure(type: Int, throwable: Throwable?) { answers += -1 }
        }
        val path = photo(200)
        // The same bytes under another name: the cache key comes from the content, not the path.
        val copy = File(path).copyTo(File(activity.cacheDir, "copy.png"), true).path
        TemplateApi.recognizeAge(path, 30, callback)
        // Nothing has arrived right after the call, because an uncached request answers
        // asynchronously, so waitFor polls for it.
        assertTrue(answers.isEmpty())
        AppTest.waitFor { answers.size == 1 }
        // The same picture under another name and the same age: answered at once, from the cache.
        TemplateApi.recognizeAge(copy, 30, callback)
        // The cached answer arrives synchronously, inside the call, with code 0.
        assertEquals(listOf(0, 0), answers)
        // Another age asks the server again.
        TemplateApi.recognizeAge(copy, 70, callback)
        // Age 70 is not cached, so nothing arrives during the call.
        assertEquals(2, answers.size)
        AppTest.waitFor { answers.size == 3 }
        // A refused reply is not kept.
        val token = TokenHelper.getToken(activity)
        TokenHelper.setToken(activity, "unknown")
        try {
            TemplateApi.recognizeAge(path, 50, callback)
            AppTest.waitFor { answers.size == 4 }
            assertNotEquals(0, answers[3])
        } finally {
            TokenHelper.setToken(activity, token)
        }
        TemplateApi.recognizeAge(path, 50, callback)
        // Still four right after the call: the refused age-50 reply left no cache entry, so the
        // restored token brings a fresh answer from the server with code 0.
        assertEquals(4, answers.size)
        AppTest.waitFor { answers.size == 5 }
        assertEquals(0, answers[4])
    }

    @Test
    fun cutOutBackFollowsPageSource() {
        Constants.isVip = true
        // Each pass pushes a save page unless one is already on top, then a cut-out with the given
        // source. With source 1, Back skips the save page beneath and lands on the main page; with
        // source 4 it returns to the save page. The target therefore follows pageSource, not the
        // stack.
        for ((source, expected) in listOf(1 to CameraMainFragment::class.java, 4 to SavePictureFragment::class.java)) {
            if (top !is SavePictureFragment) router.push("/qmdr_mine/save_img", mapOf("fileName" to "none.jpg", "pageSource" to 1))
            // An empty imgLocalPath is enough here, because only the Back button is used.
            router.push("/qmdr_mine/cutout_img", mapOf("templateInfo" to TemplateApi.getTemplateList(TemplateApi.getTitleList()[0], 1, false)[0],
                "imgLocalPath" to "", "pageSource" to source))
            idle()
            top.requireView().click(R.id.iv_back)
            assertEquals(expected, top.javaClass)
        }
    }

    @Test
    fun vipOrTryGatesThePhotoTools() {
        val path = photo(210)
        // Not VIP, not on trial: the frame goes to the VIP page (source 3), an age choice too (source 4).
        pick(path) { home().requireView().click(R.id.btn_images_border) }
        assertEquals(3, (top as VipFragment).source)
        router.back()
        idle()
        pick(path) { home().requireView().click(R.id.cl_get_old) }
        val age = top as ChangeAgeFragment
        clickItem(age.requireView().findViewById(R.id.rv_age_list), 1)
        assertEquals(4, (top as VipFragment).source)
        // No loading is shown, because the gated choice never started a request.
        assertFalse(visible(age, R.id.rel_loading_anim))
        router.back()
        idle()
        // On trial the age change runs without VIP; the cut-out on trial sends a template change to the VIP page.
        router.push("/qmdr_mine/change_age", mapOf("path" to path, "type" to 1, "isTry" to true))
        idle()
        val trial = top as ChangeAgeFragment
        generate(trial, 1)
        assertNotSame(trial.originBitmap, shown(trial, R.id.iv_result))
        router.push("/qmdr_mine/cutout_img", mapOf("templateInfo" to TemplateApi.getTemplateList(TemplateApi.getTitleList()[0], 1, false)[0],
            "imgLocalPath" to "", "pageSource" to 4, "isTry" to true))
        idle()
        clickItem(top.requireView().findViewById(R.id.rv_sub_templates), 1)
        assertEquals(3, (top as VipFragment).source)
    }
}
