/*
 * push builds an ARouter postcard, hides the top fragment, adds the new one and records an entry
 * holding the back stack id that its commit returns. back and forward pop by that id, so the list
 * stays in step with the FragmentManager back stack only while every change goes through this
 * class.
 */
package com.wao.common.router

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.launcher.ARouter
import com.wao.common.BaseActivity
import com.wao.common.BaseFragment
import java.io.Serializable

/**
 * The fragment stack of one [BaseActivity], in its container view, over ARouter routes. Each route's
 * params become the fragment's arguments, read by its @Autowired fields. The companion acts on the
 * current activity's router.
 */
class KueRouter(private val activity: BaseActivity) {

    /**
     * backStackId is -1 for the first entry, because its transaction is not added to the back
     * stack.
     */
    private class Entry(val path: String, val fragment: Fragment, val backStackId: Int)

    private val stack = ArrayList<Entry>()

    /** Paths that open another route's page (a name without a screen of its own). */
    val aliases = HashMap<String, String>()

    /** The fragment on top of the stack. */
    @get:JvmName("currentFragment")
    val currentFragment: Fragment? get() = stack.lastOrNull()?.fragment

    fun getCurrentFragment(): Fragment? = currentFragment

    /** The path of the route on top, "" when the stack is empty. */
    fun getCurrentLocation(): String = stack.lastOrNull()?.path ?: ""

    fun push(path: String) = push(path, emptyMap())

    /** Opens the route: a fragment route goes on top of the stack (an activity route starts it). */
    fun push(path: String, params: Map<String, Any?>) {
        // Aliases resolve one level only; the target itself is not looked up again.
        val target = aliases[path] ?: path
        val postcard = ARouter.getInstance().build(target)
        params.forEach { (key, value) -> postcard.extras.put(key, value) }
        // An activity route starts its activity and returns no fragment; any result that is not a
        // fragment ends push here with nothing added to the stack.
        val fragment = postcard.navigation(activity) as? Fragment ?: return
        val transaction = activity.supportFragmentManager.beginTransaction()
        // The previous top is hidden, not removed, so it keeps its state and comes back on pop.
        stack.lastOrNull()?.let { transaction.hide(it.fragment) }
        transaction.add(activity.containerId, fragment, target)
        // The root is never on the back stack, so no pop can remove it.
        if (stack.isNotEmpty()) transaction.addToBackStack(target)
        stack.add(Entry(target, fragment, transaction.commitAllowingStateLoss()))
    }

    /** Pops the top route; with only one left, finishes the activity. */
    fun back() {
        // With three routes, for example, this pops to index 1.
        if (stack.size <= 1) activity.finish() else popTo(stack.size - 2)
    }

    /**
     * Returns to [path] when it is in the stack (popping the routes above it), else pushes it. An
     * empty [path] means the route at [index] of the stack (0 = the first page).
     */
    fun forward(path: String, index: Int = -1) {
        // indexOfLast picks the topmost match: with the stack [A, B, C], forward("A") gives 0,
        // which pops B and C.
        val i = if (path.isEmpty()) index else stack.indexOfLast { it.path == (aliases[path] ?: path) }
        if (i < 0) push(path) else popTo(i)
    }

    private fun popTo(index: Int) {
        if (index >= stack.size - 1) return
        // Popping inclusively from the entry just above index removes that entry and everything
        // over it; the pop runs later, but the list is trimmed at once.
        activity.supportFragmentManager.popBackStack(stack[index + 1].backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        while (stack.size > index + 1) stack.removeAt(stack.size - 1)
        (stack[index].fragment as? BaseFragment)?.onFragmentBackVisible()
    }

    fun service(path: String): Any? = Companion.service(path)

    /** Objects that a Bundle cannot hold go as JSON through the app's SerializationService. */
    private fun Bundle.put(key: String, value: Any?) = when (value) {
        // A null value puts no key, so the @Autowired field keeps its default. For other objects,
        // when no SerializationService is registered, the key holds null.
        null -> Unit
        is Parcelable -> putParcelable(key, value)
        is Serializable -> putSerializable(key, value)
        else -> putString(key, ARouter.getInstance().navigation(SerializationService::class.java)?.object2Json(value))
    }

    companion object {
        /**
         * Reads the current activity, so these calls throw when there is none.
         */
        private val router get() = BaseActivity.activity.mRouter

        fun push(path: String, params: Map<String, Any?>) = router.push(path, params)

        fun back() = router.back()

        fun forward(path: String) = router.forward(path)

        /** Creates the provider of [path] ahead of use. */
        fun init(path: String) {
            service(path)
        }

        /** The provider instance of [path]; works before any activity exists. */
        fun service(path: String): Any? = ARouter.getInstance().build(path).navigation()
    }
}
