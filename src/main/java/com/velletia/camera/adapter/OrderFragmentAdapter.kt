/*
 * Pages a fixed list of fragments titled from a parallel tab list; only the current page is
 * resumed.
 */
package com.velletia.camera.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class OrderFragmentAdapter(fm: FragmentManager, private val fragList: List<Fragment>, private val tabs : List<String>) : FragmentPagerAdapter(fm,
    BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {

    override fun getCount(): Int {
        return fragList.size
    }

    override fun getItem(position: Int): Fragment {
        return fragList[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        // An empty or shorter tabs list yields an empty title instead of an index error.
        return if (tabs.isNotEmpty() && position < tabs.size) {
            tabs[position]
        } else {
            ""
        }
    }
}
