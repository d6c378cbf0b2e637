/*
 * A static reference tracks one current activity. It is set in onCreate and onResume, cleared in
 * onDestroy only if it still points here, and read by fragments and by the router companion.
 */
package com.wao.common

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.wao.common.router.KueRouter

/**
 * Activity that hosts a [KueRouter] fragment stack in the view [containerId]. The last created or
 * resumed one is the current activity ([activity] / [getActivity]).
 */
open class BaseActivity : AppCompatActivity() {

    val mRouter = KueRouter(this)

    /** The view the router's fragments go in. */
    open val containerId: Int get() = android.R.id.content

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is set before super.onCreate so that fragments restored inside it can already reach
        // this activity's router.
        current = this
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        current = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // An older activity destroyed behind a newer one leaves current alone.
        if (current === this) current = null
    }

    companion object {
        private var current: BaseActivity? = null

        /** The current activity; throws when there is none. */
        @get:JvmName("requireActivity")
        val activity: BaseActivity get() = current!!

        /** The current activity, or null. */
        fun getActivity(): BaseActivity? = current

        /** The current activity, or the application when there is none. */
        val context: Context get() = current ?: BaseApplication.app
    }
}
