/*
 * MainService bridges the bottom navigation to KueRouter.forward, so a tab reuses the stack when
 * its route is already open.
 */
package com.ys.peaswalk

import android.content.Context
import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.wao.common.BaseActivity
import com.wao.common.BaseFragment
import com.wao.common.router.KueRouter
import configs.APP_MAIN
import service.OnBottomNavigationSelected

/**
 * The single activity after the splash: hosts the router's fragment stack and opens APP_MAIN, whose
 * routes have no screen of their own and open the main page. The dress list is the main page's
 * first tab, so its route opens the main page too.
 */
class MainActivity : BaseActivity() {

    override val containerId: Int get() = R.id.main_container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The aliases are set before the first push, which resolves APP_MAIN through them.
        mRouter.aliases[APP_MAIN] = "/module_camera/camera_index"
        mRouter.aliases["/funny_pic/qmdr_dress"] = "/module_camera/camera_index"
        // This first route becomes the stack root, where back finishes the activity instead of
        // popping.
        mRouter.push(APP_MAIN)
    }

    /** Back goes to the top fragment first; when it does not consume it, the router pops. */
    override fun onBackPressed() {
        // A top fragment that is null or not a BaseFragment counts as not consuming the press.
        if ((mRouter.currentFragment as? BaseFragment)?.onBackPressed() != true) mRouter.back()
    }
}

/** The main screen's bottom navigation: a tab's path is opened through the router. */
@Route(path = "/main/service")
class MainService : OnBottomNavigationSelected {
    override fun init(context: Context?) {}

    /**
     * Returns to the tab's route if it is open and otherwise pushes it, on the current activity's
     * router.
     */
    override fun switchFragment(path: String) = KueRouter.forward(path)
}
