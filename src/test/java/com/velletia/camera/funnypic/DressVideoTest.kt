/*
 * Exercises the dress screens on MainActivity against the test backend, using Robolectric shadows
 * for dialogs, permissions, the camera, DownloadManager and the content resolver. Most tests open
 * the app, wait for the Merge tab grid and tap its second dress, then work ChangeClothingFragment,
 * TakePhotoFragment, the save/share page or CustomCameraFragment by direct clicks. Timers and HTTP
 * replies are interleaved by runUntil, which moves the paused main looper on in 200 ms steps while
 * it polls a condition. The photo strip is a Room table that is emptied before each test; the VIP
 * flag and lenient bitmap decoding are restored after each one.
 */
package com.velletia.camera.funnypic

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Application
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.velletia.camera.CameraMainFragment
import com.velletia.camera.R
import com.velletia.camera.funnypic.fragment.ChangeClothingFragment
import com.velletia.camera.funnypic.fragment.CustomCameraFragment
import com.velletia.camera.funnypic.fragment.TakePhotoFragment
import com.velletia.camera.funnypic.room.AddPicEntity
import com.velletia.camera.funnypic.room.FunnyPicDataBase
import com.velletia.camera.utils.TemplatePicCache
import com.wao.common.Kue
import com.wao.common.router.KueRouter
import com.ys.peaswalk.MainActivity
import com.zm.myapplication.saveFile.FileDownloader
import configs.Constants
import configs.getSp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import service.IMineService
import testing.AppTest
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO

/** The dress video journey: Merge tab → dress screen → face-fusion job → save/share page, and the custom camera. */
@RunWith(RobolectricTestRunner::class)
class DressVideoTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // Started once for the class; every test reaches it through the app's own HTTP calls.
            AppTest.startServer()
        }
    }

    private lateinit var activity: MainActivity
    /**
     * A getter, so each use returns the application of the test that is running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Opened through the app's own getter, so the test reads and writes the same database as the
     * screen.
     */
    private val dao get() = FunnyPicDataBase.getDatabase(app).getAddPicDao()

    @Before
    fun emptyStrip() = dao.deleteAll()

    @After
    fun reset() {
        Constants.isVip = false
        // Only the camera test enables this; leaving it on would let empty image bytes decode in
        // the other tests.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
    }

    private fun top() = activity.mRouter.currentFragment
    /**
     * Moves the paused main looper's clock forward and runs every posted or delayed task that
     * falls due within ms.
     */
    private fun advance(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /** Runs the clock on (timers) while HTTP replies arrive, until [done] holds. */
    private fun runUntil(done: () -> Boolean) = AppTest.waitFor(30_000) { advance(200); done() }
    /**
     * Always the most recent dialog, so callers must click in the order the dialogs appear.
     */
    private fun clickInDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * The !! fails the test if the row isn't bound yet; openDress waits for row 0 before any
     * caller uses it.
     */
    private fun stripItem(i: Int) = activity.findViewById<RecyclerView>(R.id.item_change_clothing_checkpic)
        .findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Writes a real 64x64 JPEG, so code that decodes the path gets a valid image; each call
     * overwrites the same file.
     */
    private fun jpeg() = File(app.filesDir, "face.jpg")
        .also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", it) }.path

    /** Job statuses TakePhotoFragment read from the query replies, in order (from its log). */
    private fun statuses() = ShadowLog.getLogsForTag("aaa")
        .mapNotNull { Regex("^-+> \\S*  (\\d+)$").find(it.msg)?.groupValues?.get(1)?.toInt() }

    /** Starts the app as a new user (tourist token as the splash gets it) and taps the second dress of the Merge tab. */
    private fun openDress(login: Boolean = true): ChangeClothingFragment {
        // Reassigns the shared field, so the helpers act on this launch.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Skipping this leaves the app without a user token, which the refused-job test relies on.
        if (login) (KueRouter.service("/mine/service") as IMineService).initUserTemp(2)
        val grid = activity.findViewById<RecyclerView>(R.id.rv_dress)
        // Position 1 must be bound before it can be clicked; the grid fills only once the template
        // reply arrives.
        runUntil { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Row 0 is the strip's header holding the + button, so once it is attached the strip has
        // been drawn.
        runUntil { top() is ChangeClothingFragment && stripItem(0).isAttachedToWindow }
        return top() as ChangeClothingFragment
    }

    /** The strip's "+" → (tips on first use) → source sheet → [choice] → authorization tips → permission request. */
    private fun addPhoto(choice: Int) {
        // Order matters here: each click opens the next dialog, and clickInDialog always hits the
        // latest one.
        stripItem(0).findViewById<View>(R.id.item_layout_h_recycle_header_iv).performClick()
        // The tips dialog only appears on first use, so the presence of its button decides whether
        // it needs dismissing.
        if (ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_change_clothing_tips_btn) != null) {
            clickInDialog(R.id.dialog_change_clothing_tips_btn)
        }
        clickInDialog(choice)
        clickInDialog(R.id.dialog_authoriza_know_btn)
        // Runs the permission request or page change that the last click posted.
        advance()
    }

    @Test
    fun dressFromMergeTabAddsAPhotoAndBegins() {
        val screen = openDress()
        // The tab's "data"/"position" keys reach the screen.
        assertEquals(3, screen.dressInfos.size)
        assertEquals(1, screen.initialPosition)
        assertEquals(1, screen.viewPager2.currentItem)
        // The guide shows until its first tap.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guide).visibility)
        click(R.id.guide)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.guide).visibility)
        // The dismissal is kept in shared preferences, so the guide stays hidden afterwards.
        assertTrue(getSp(Kue.kue).getBoolean("IS_OVERSTROKE", false))
        // Without VIP, "begin" opens the VIP page with source 6.
        click(R.id.item_begin_make)
        // Runs the navigation that the click posted before the route is checked.
        advance()
        assertEquals("/qmdr_mine/vip", activity.mRouter.getCurrentLocation())
        activity.mRouter.back()
        advance()

        Constants.isVip = true
        // Granted beforehand so the flow goes straight on to the picker.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        addPhoto(R.id.tv_choose_photo)
        // Adding a photo clears the first-use flag, so the tips dialog does not appear again.
        assertFalse(TemplatePicCache.isFirstAddPic())
        // Only the picker library's package prefix is checked, not which of its activities was
        // started.
        assertTrue(shadowOf(activity).nextStartedActivity.component!!.className.startsWith("com.luck.picture.lib."))
        // The picker's answer, handed to the callback the app gave it.
        val photo = jpeg()
        // The static listener holds the callback the screen registered with the picker, so calling
        // it stands for the user picking this file.
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { compressPath = photo }))
        // Two entries: the header and the new photo, which is stored in the database and shown as
        // selected.
        runUntil { screen.picEntities.size == 2 }
        assertEquals(listOf(AddPicEntity.TYPE_ONE, AddPicEntity.TYPE_TWO), dao.getAll().map { it.itemType })
        assertEquals(photo, screen.picEntities[1].image)
        assertTrue(screen.picEntities[1].status)

        click(R.id.item_begin_make)
        runUntil { top() is TakePhotoFragment }
        val make = top() as TakePhotoFragment
        // The selected photo and the chosen dress are handed on to the job page.
        assertEquals(photo, make.imagePath)
        assertEquals(screen.dressInfos[1].id, make.dressInfo.id)
    }

    @Test
    fun makeVideoPollsTheJobUntilDoneAndBackAsksFirst() {
        val screen = openDress()
        // Pushed directly with the arguments the dress screen would pass, which skips the VIP and
        // photo steps.
        activity.mRouter.push("/funny_pic/make_video", mapOf("imagePath" to jpeg(), "dressInfo" to screen.dressInfos[1], "position" to 1))
        runUntil { statuses().lastOrNull() == TakePhotoFragment.STATUS_DONE }
        // The query replies were logged in the order 1, 3, then the done status 7, each exactly
        // once.
        assertEquals(listOf(1, 3, 7), statuses())

        // Back asks before leaving; the wait button keeps the job page on top.
        activity.onBackPressed()
        clickInDialog(R.id.dialog_take_photo_back_wait_btn)
        assertTrue(top() is TakePhotoFragment)
        activity.onBackPressed()
        // Confirming leaves, and the same screen instance comes back on top.
        clickInDialog(R.id.dialog_take_photo_back_confirm_btn)
        advance()
        assertSame(screen, top())
    }

    @Test
    fun refusedJobShowsTheErrorAndGoesBack() {
        val screen = openDress(login = false) // no user token: the service refuses the job
        activity.mRouter.push("/funny_pic/make_video", mapOf("imagePath" to jpeg(), "dressInfo" to screen.dressInfos[1], "position" to 1))
        runUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.item_makepic_error_btn) != null }
        assertEquals(emptyList<Int>(), statuses()) // no job to poll
        // The error dialog's button goes back to the dress screen.
        clickInDialog(R.id.item_makepic_error_btn)
        advance()
        assertSame(screen, top())
    }

    @Test
    fun savePageSavesToTheGalleryAndShares() {
        val screen = openDress()
        val dress = screen.dressInfos[1]
        // TakePhotoFragment opens this page with these arguments once the result video is READY; the server's
        // placeholder mp4 never decodes on the host, so the test opens it the same way.
        fun openSavePage() {
            activity.mRouter.push(
                "/funny_pic/qmdr_save_share_video",
                mapOf("video_url" to dress.video_url, "videoHeight" to 960, "videoWidth" to 540, "dressInfo" to dress, "position" to 1)
            )
            advance()
        }
        /** The system download manager's part: fetch the file and report it complete. */
        fun complete(): File {
            // FileDownloader.downloadId is the id of the request that the save click enqueued.
            val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(FileDownloader.downloadId)
            val file = File(shadowOf(request).destination.path!!).apply { parentFile!!.mkdirs() }
            // Fetches the real bytes from the test server at the dress's video_url into the
            // request's destination.
            file.writeBytes(URL(dress.video_url).readBytes())
            shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
            // The status is set before the broadcast, so the receiver finds the request already
            // successful.
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            advance()
            return file
        }
        fun save(): File {
            click(R.id.fragment_mv_success_save_btn)
            return complete()
        }
        openSavePage()
        click(R.id.fragment_mv_success_share_btn)
        assertNull(shadowOf(app).nextStartedActivity) // WeChat is absent: the SDK sends nothing

        val file = save()
        // The gallery copy goes through the content resolver, so the latest insert belongs to this
        // save.
        val saved = shadowOf(app.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals(file.name, saved.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // "Another dress" returns to the dress screen.
        clickInDialog(R.id.dialog_save_success_confirm_btn)
        advance()
        assertSame(screen, top())

        // "More templates" returns to the main page's dress tab, even when another tab was left shown.
        val tabs = activity.findViewById<BottomNavigationView>(R.id.hw_bottom_navigation)
        // Another tab is selected first, so the check below shows that the return itself selects
        // tab 0.
        tabs.selectedItemId = R.id.hw_navigation_2
        openSavePage()
        save()
        clickInDialog(R.id.dialog_save_success_wait_btn)
        advance()
        val main = top() as CameraMainFragment
        assertEquals("/module_camera/camera_index", activity.mRouter.getCurrentLocation())
        // The bottom bar and the main fragment's own index both go back to the dress tab, and only
        // its page is visible.
        assertEquals(R.id.hw_navigation_0, tabs.selectedItemId)
        assertEquals(0, main.getSelectedIndex())
        assertTrue(main.getFragments()[0].isVisible)
        assertFalse(main.getFragments()[2].isVisible)

        // Leaving while the video downloads: the copy still reaches the album.
        openSavePage()
        click(R.id.fragment_mv_success_save_btn)
        // Leaves before complete() runs, so the finished download arrives after the page is gone.
        activity.mRouter.back()
        advance()
        val shown = ShadowDialog.getLatestDialog()
        val saves = shadowOf(app.contentResolver).insertStatements.size
        complete()
        // One more insert: the gallery copy is still made.
        assertEquals(saves + 1, shadowOf(app.contentResolver).insertStatements.size)
        assertSame(shown, ShadowDialog.getLatestDialog()) // no dialog for a page that is gone
    }

    @Test
    fun takePhotoOpensTheCustomCameraAndTheShotJoinsTheStrip() {
        // A back camera at id 0 and a front camera at id 1; flipping from the starting lens is
        // expected to pick id 0.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        ShadowBitmapFactory.setAllowInvalidImageData(true) // the shadow camera's picture is empty bytes
        val screen = openDress()
        Constants.isVip = true
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE)
        addPhoto(R.id.tv_take_photo)
        val camera = top() as CustomCameraFragment
        // Real cameras list their focus modes; the shadow's parameters need them set.
        shadowOf(camera.camera!!.parameters).setSupportedFocusModes("auto")
        // Focus modes are also set on camera 0's parameters, which the flip opens.
        shadowOf(Camera.open(0).parameters).setSupportedFocusModes("auto")
        // Flipped to the back camera, the shot reopens that camera.
        click(R.id.iv_flip_lens)
        click(R.id.iv_take_photo)
        // The last camera opened was id 0, the back camera registered above.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        runUntil { screen.picEntities.size == 2 }
        assertSame(screen, top())
        // The shot is saved to a real file that is added to the strip, and the camera page has
        // closed.
        assertTrue(File(screen.picEntities[1].image).exists())
    }

    @Test
    fun contactButtonShowsTheNumberToCopy() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(R.id.contact_layout)
        clickInDialog(R.id.copy)
        // The dialog's copy button puts the shown number on the clipboard.
        assertEquals("000-00000000", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        clickInDialog(R.id.close)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun stripSelectsOnePhotoAndARefusedPermissionOnlyWarns() {
        // Times 1 and 2 make b.jpg the newer of the two rows.
        dao.insert(AddPicEntity(AddPicEntity.TYPE_TWO, "/a.jpg", 1L))
        dao.insert(AddPicEntity(AddPicEntity.TYPE_TWO, "/b.jpg", 2L))
        val screen = openDress()
        // Header first, then the newest photo, preselected.
        assertEquals(listOf("", "/b.jpg", "/a.jpg"), screen.picEntities.map { it.image })
        // Exactly one status is true: the newest photo starts out selected.
        assertEquals(listOf(false, true, false), screen.picEntities.map { it.status })
        stripItem(2).performClick()
        advance()
        // Tapping row 2 moves the single selection to it.
        assertEquals(listOf(false, false, true), screen.picEntities.map { it.status })

        Constants.isVip = true
        addPhoto(R.id.tv_take_photo)
        val asked = shadowOf(activity).lastRequestedPermission
        // Denies every permission that was asked, answering with the request code the screen used.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("请在系统设置界面打开拍照权限!", ShadowToast.getTextOfLatestToast())
        // The denial only shows a toast, and the screen stays on top.
        assertSame(screen, top())
    }
}
