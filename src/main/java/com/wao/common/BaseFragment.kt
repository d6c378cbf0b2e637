/*
 * Visibility callbacks come from four lifecycle hooks that all pass through visible(), which runs
 * the one-time first-visible hook before onVisible. Each fragment registers itself as a back stack
 * listener on the activity's manager in onCreate and removes itself in onDestroy. The router
 * getter reaches the current activity's router, not necessarily the router of this fragment's own
 * activity.
 */
package com.wao.common

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.alibaba.android.arouter.launcher.ARouter
import com.wao.common.router.KueRouter
import com.wao.common.utils.ToastUtils

/**
 * Fragment of a [KueRouter] stack. Its route arguments are injected into its @Autowired fields in
 * onCreate. [onFragmentFirstVisible] runs once, the first time it is resumed and not hidden;
 * [onVisible] / [onHidden] each time it is shown / hidden (by the stack or by pause and resume).
 */
open class BaseFragment : Fragment(), FragmentManager.OnBackStackChangedListener {

    private var firstVisibleDone = false
    private var lastClickTime = 0L

    @get:JvmName("router")
    val router: KueRouter get() = BaseActivity.activity.mRouter

    fun getRouter(): KueRouter = router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs after super.onCreate and reads the route params that KueRouter placed in
        // the arguments.
        ARouter.getInstance().inject(this)
        requireActivity().supportFragmentManager.addOnBackStackChangedListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.supportFragmentManager?.removeOnBackStackChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        // A fragment resumed while hidden gets no callback until onHiddenChanged shows it.
        if (!isHidden) visible()
    }

    override fun onPause() {
        super.onPause()
        // Only a visible fragment reports onHidden on pause, which pairs it with onResume.
        if (!isHidden) onHidden()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A fragment shown while not resumed waits for onResume to call visible().
        if (hidden) onHidden() else if (isResumed) visible()
    }

    private fun visible() {
        if (!firstVisibleDone) {
            firstVisibleDone = true
            onFragmentFirstVisible()
        }
        onVisible()
    }

    open fun onFragmentFirstVisible() {}

    open fun onVisible() {}

    open fun onHidden() {}

    /** Called when this fragment is on top again after the routes above it were popped. */
    open fun onFragmentBackVisible() {}

    /** The activity's fragment back stack changed (a route was pushed or popped). */
    override fun onBackStackChanged() {}

    /** System Back while this fragment is on top; true = consumed, false = the router pops it. */
    open fun onBackPressed(): Boolean = false

    /** False when called again within 2 s of the last call that returned true. */
    fun canClick(): Boolean {
        val now = SystemClock.uptimeMillis()
        // 0 means no click has been accepted yet. The 2 s run from the last accepted click:
        // accepted at 10 000 ms, refused at 11 500 and accepted at 12 000.
        if (lastClickTime != 0L && now - lastClickTime < 2000) return false
        lastClickTime = now
        return true
    }

    fun toast(msg: String?) = ToastUtils.toast(msg)

    fun closeSoftInput() {
        // Falls back to the fragment's view when nothing in the window has focus, and does nothing
        // when there is neither.
        val focus = activity?.currentFocus ?: view ?: return
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(focus.windowToken, 0)
    }

    companion object {
        /** A pending fake back press, used up by the next onBackPressed that reads it. */
        var isPressBackFakeed = false
    }
}
