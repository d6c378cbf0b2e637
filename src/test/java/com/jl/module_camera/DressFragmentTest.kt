/*
 * Drives the main screen's first tab from a newly set-up MainActivity, against AppTest's server.
 * The first list reply is held back while the second tab is tapped. The held posts are then
 * released to check that the late reply fills the tab now selected. The test then switches tabs,
 * checks the route, the dress analytics log and the VIP entry's source, and checks that opening a
 * grid item passes its position and the whole list.
 */
package com.jl.module_camera

import android.widget.ImageView
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.velletia.camera.CameraMainFragment
import com.ys.peaswalk.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testing.AppTest

/**
 * The dress screen of the other version (DressFragment) holds /funny_pic/qmdr_dress and is the main screen's first
 * tab: its grid, tab switch, VIP entry and opening a dress, from the program's start.
 */
@RunWith(RobolectricTestRunner::class)
class DressFragmentTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppTest.startServer()
        }
    }

    /**
     * setDelegate(null) restores the default executor, so the holding executor cannot carry over
     * into later tests.
     */
    @After
    fun release() = ArchTaskExecutor.getInstance().setDelegate(null)

    @Test
    fun firstTabLoadsSwitchesTabsOpensVipAndDress() {
        // Replies are held back until the second tab has been tapped.
        val held = ArrayList<Runnable>()
        var holding = true
        // Everything posted through ArchTaskExecutor, as LiveData.postValue does, is queued while
        // holding is true; the lock guards the list against posts from worker threads.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun postToMainThread(runnable: Runnable) = synchronized(held) {
                if (holding) held += runnable else super.postToMainThread(runnable)
            }
        })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = main.supportFragmentManager.fragments.filterIsInstance<CameraMainFragment>().single()
        val dress = home.getFragments()[0] as DressFragment
        // The second tab, tapped before the list has arrived, is filled when it comes.
        dress.requireView().findViewById<RelativeLayout>(R.id.tab2).performClick()
        // Clearing the flag and draining the queue under the same lock means no post can land
        // between the two steps; the held runnables run here on the test thread.
        synchronized(held) { holding = false; held.forEach(Runnable::run) }
        AppTest.waitFor { dress.dressInfoList.isNotEmpty() }
        assertEquals(listOf("新年唐装", "圣诞派对", "中秋赏月"), dress.dressInfoList.map { it.name })
        dress.requireView().findViewById<RelativeLayout>(R.id.tab1).performClick()
        // navigation() on a fragment route returns a new instance, so this only checks which class
        // the path is registered to.
        assertTrue(ARouter.getInstance().build("/funny_pic/qmdr_dress").navigation() is DressFragment)

        assertEquals(listOf("古风仙女", "民国旗袍", "西装绅士"), dress.dressInfoList.map { it.name })
        val grid = dress.requireView().findViewById<RecyclerView>(R.id.rv_dress)
        AppTest.waitFor { grid.findViewHolderForAdapterPosition(2) != null }

        dress.requireView().findViewById<RelativeLayout>(R.id.tab2).performClick()
        assertEquals(listOf("新年唐装", "圣诞派对", "中秋赏月"), dress.dressInfoList.map { it.name })
        // DataReporter logs "name label", so the event dress with the values s_1 and 2 appears as
        // "dress s_1|2".
        assertTrue(ShadowLog.getLogsForTag("DataReporter").any { it.msg == "dress s_1|2" })

        dress.requireView().findViewById<ImageView>(R.id.btn_enter_vip).performClick()
        AppTest.waitFor { main.mRouter.currentFragment?.arguments?.getInt("source") == 2 }
        assertEquals("/qmdr_mine/vip", main.mRouter.getCurrentLocation())
        main.mRouter.forward("/module_camera/camera_index")

        AppTest.waitFor { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        AppTest.waitFor { main.mRouter.getCurrentLocation() == "/funny_pic/change_clothing" }
        val args = main.mRouter.currentFragment!!.requireArguments()
        assertEquals(1, args.getInt("position"))
        assertEquals(dress.dressInfoList, args.getSerializable("data"))
    }
}
