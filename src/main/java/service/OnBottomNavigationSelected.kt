/*
 * Implementations switch the fragment on show to the one at the given route path.
 */
package service

import com.alibaba.android.arouter.facade.template.IProvider

/** Provider "/main/service": the main screen's bottom navigation. */
interface OnBottomNavigationSelected : IProvider {
    fun switchFragment(path: String)
}
