/*
 * Extension functions that find, hide and show fragments, each defaulting to a fragment's child
 * manager or an activity's support manager. Lookups go by tag only. Hide and show each build one
 * transaction that can carry a custom animation and cap the fragment's lifecycle with
 * setMaxLifecycle, so a hidden fragment drops below resumed and a shown one can resume again. All
 * commits allow state loss and run later on the main thread, not inside the call. showFragment
 * replaces the container's content the first time it gets a fragment instance and only shows it on
 * later calls, so callers keep the same instance to switch back to it.
 */
package com.velletia.camera.utils

import android.app.Activity
import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

/**
 * 获取当前活动（Activity）中 [tag 为 Fragment] 的 Fragment
 *
 * @param tag [tag] 为 Fragment
 * @param fragmentManager 根据 [fragmentManager] 过滤
 *
 * @return null or Fragment
 */
fun Fragment.findFragmentByTag(tag: String, fragmentManager: FragmentManager? = null): Fragment? {
    // With no explicit manager, only this fragment's children are searched, not its siblings.
    val fm = fragmentManager ?: childFragmentManager
    return fm.findFragmentByTag(tag)
}

/**
 * 获取当前活动（Activity）中 [tag 为 Fragment] 的 Fragment
 *
 * @param tag [tag] 为 Fragment
 *
 * @return null or Fragment
 */
fun FragmentActivity.findFragmentByTag(tag: String): Fragment? {
    // Only the activity's own manager is searched, so a fragment added through some fragment's
    // child manager is not found here.
    return supportFragmentManager.findFragmentByTag(tag)
}

/**
 * 获取当前活动（Activity）中 [tag 为 Fragment] 的 Fragment 如果没有，则创建一个
 *
 * @param tag [tag] 为 Fragment
 * @param clz [clz]  Fragment 的类名，并确保已经包含包名（比如：com.velletia.camera.index.vip.VipFragment）
 * @param fragmentManager 根据 [fragmentManager] 过滤
 *
 * @return T extends Fragment
 */
fun <T : Fragment> Fragment.findFragmentByTagEnsureNotNll(tag: String, clz: String, fragmentManager: FragmentManager? = null): T {
    // As in findFragmentByTag, the default is this fragment's child manager.
    val fm = fragmentManager ?: childFragmentManager
    var fragment: Fragment? = fm.findFragmentByTag(tag)
    if (fragment == null) {
        // The new instance is neither added nor tagged here, so until the caller commits it, every
        // call creates another one.
        fragment = fm.fragmentFactory.instantiate(requireContext().classLoader, clz)
    }
    // This cast is unchecked. A fragment under this tag, or a clz of another type, fails with
    // ClassCastException only where the caller uses it as T.
    return fragment as T
}

/**
 * 关闭当前 Activity
 *
 */
fun Fragment.finishActivity() {
    val act = context
    // Only an Activity context is finished; with no context (detached) nothing happens.
    if (act != null && act is Activity) {
        act.finish()
    }
}

/**
 * 隐藏 指定的 Fragment
 *
 * @param fm
 * 正常的Fragment 请使用 childFragmentManager 如果已持有Fragment 请使用 parentFragmentManager
 * @param fragment 要隐藏的Fragment
 * @param leftAnimation 从左侧入场的动画 为0 时不设置动画
 * @param state Lifecycle状态 初次加载时 会执行 onStart + onResume 因此这里设置成STARTED即可忽略Resume事件
 */
fun Fragment.hideFragment(
        fm: FragmentManager? = null,
        fragment: Fragment? = null,
        leftAnimation: Int = 0,
        state: Lifecycle.State = Lifecycle.State.STARTED
) {
    // Nothing is committed for a null, unadded or already hidden fragment, or a null manager, so
    // repeated calls do no extra work.
    if (fragment != null && fragment.isAdded && !fragment.isHidden && fm != null) {
        val transaction = fm.beginTransaction() ?: return
        // Animations apply to the operations added after them.
        if (leftAnimation > 0) {
            // The first argument is the enter animation, where 0 means none; the second is the
            // exit animation, which the hide below plays.
            transaction.setCustomAnimations(0, leftAnimation)
        }
        transaction.hide(fragment)
        // With the default STARTED, a resumed fragment is paused as it is hidden; showFragment
        // later raises the cap again.
        transaction.setMaxLifecycle(fragment, state)
        // This still commits after onSaveInstanceState, but then the hide can be lost when state
        // is restored.
        transaction.commitAllowingStateLoss()
    }
}

/***
 * Activity 隐藏 Fragment
 * tag 为 Fragment
 */
fun FragmentActivity.hideFragmentByTag(tag: String) {
    // An unknown tag does nothing.
    supportFragmentManager.findFragmentByTag(tag)?.let {
        // Unlike hideFragment, no lifecycle cap is set here, so the fragment stays resumed and
        // only its onHiddenChanged runs.
        supportFragmentManager.beginTransaction()
                .hide(it)
                .commitAllowingStateLoss()
    }
}

/**
 * 获取 FragmentManager
 *  - 若本身 Fragment 有父 Fragment 返回 父 Fragment 的 FragmentManager
 *  - 若本身 Fragment 没有父 Fragment 返回 FragmentActivity(context) 的 FragmentManager
 */
fun Fragment.requireParentFragmentManager(): FragmentManager =
        (parentFragment?.requireFragmentManager() ?: requireActivity().supportFragmentManager)

/***
 * 根据父容器 直接添加Fragment 的显示隐藏依赖中上一个Fragment的状态 适合于父容器内部Fragment跳转
 *
 * fragment 要显示的Fragment对象
 * tag 添加Fragment时的tag 可以通过tag查找到add后的Fragment
 * fragmentManager 正常的Fragment 请使用 childFragmentManager 如果已持有Fragment 请使用 parentFragmentManager
 * 初次加载时 会执行 onStart + onResume 因此这里设置RESUMED才会执行onResume事件
 */
inline fun <reified T : Fragment> Fragment.showFragment(
        @IdRes containerViewId: Int,
        fragment: Fragment,
        args: Bundle? = null,
        tag: String? = null,
        fragmentManager: FragmentManager? = null,
        state: Lifecycle.State = Lifecycle.State.RESUMED,
        enterAni : Int = 0
): Fragment? {
    // For an added, visible fragment no op is added and nothing is committed. The given fragment
    // is always returned, never null.
    return (fragmentManager ?: childFragmentManager)
            .beginTransaction()
            .apply {
                if (!fragment.isAdded) {
                    // The new Bundle replaces the fragment's arguments as a whole before the
                    // fragment is added.
                    args?.let { fragment.arguments = it }
                    // The animation is set first, as it applies to the operations added after it.
                    if (enterAni > 0) {
                        setCustomAnimations(enterAni, 0)
                    }
                    // replace removes every fragment already in the container, not only the
                    // visible one.
                    replace(containerViewId, fragment, tag)
                    // RESUMED, the default, lets the fragment resume as usual; a lower state keeps
                    // it from going past that state.
                    setMaxLifecycle(fragment, state)
                    // The commit runs later, so isAdded stays false until then, and a second call
                    // for the same instance before it runs takes this branch again.
                    commitAllowingStateLoss()
                } else if (fragment.isHidden) {
                    // The arguments of a fragment being shown are replaced too, but the fragment
                    // is not recreated, so it must read them again itself to see them.
                    args?.let { fragment.arguments = it }
                    if (enterAni > 0) {
                        setCustomAnimations(enterAni, 0)
                    }
                    // This branch undoes hideFragment: show plus a raised lifecycle cap brings
                    // back onResume.
                    show(fragment)
                    setMaxLifecycle(fragment, state)
                    commitAllowingStateLoss()
                }
            }.let { fragment }
}

/**
 * 在当前 Activity 中 展示 指定 Fragment
 *
 * @param containerViewId
 * @param fragment 要显示的Fragment对象
 * @param args
 * @param tag 添加Fragment时的tag 可以通过tag查找到add后的Fragment
 * @param fragmentManager 正常的Fragment 请使用 childFragmentManager 如果已持有Fragment 请使用 parentFragmentManager
 * @param state 初次加载时 会执行 onStart + onResume 因此这里设置RESUMED才会执行onResume事件
 *
 * @return null or Fragment
 */
fun FragmentActivity.showFragment(
        @IdRes containerViewId: Int,
        fragment: Fragment,
        args: Bundle? = null,
        tag: String? = null,
        fragmentManager: FragmentManager? = null,
        state: Lifecycle.State = Lifecycle.State.RESUMED
): Fragment? {
    // This works like the Fragment version, but it defaults to the activity's manager and takes no
    // enter animation.
    return (fragmentManager ?: supportFragmentManager)
            .beginTransaction()
            .apply {
                if (!fragment.isAdded) {
                    args?.let { fragment.arguments = it }
                    // No custom animation is set, so the replace and the show play none.
                    replace(containerViewId, fragment, tag)
                    setMaxLifecycle(fragment, state)
                    commitAllowingStateLoss()
                } else if (fragment.isHidden) {
                    args?.let { fragment.arguments = it }
                    show(fragment)
                    setMaxLifecycle(fragment, state)

                    commitAllowingStateLoss()
                }
            }.let { fragment }
}
