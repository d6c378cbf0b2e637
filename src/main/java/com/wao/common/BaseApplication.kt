/*
 * Holds the single app instance in a lateinit companion field; reading app before onCreate throws.
 */
package com.wao.common

import android.app.Application
import com.alibaba.android.arouter.launcher.ARouter

/**
 * The app's base Application: keeps the instance reachable as [app] and starts the router.
 * Subclasses call super.onCreate() before using either.
 */
open class BaseApplication : Application() {

    override fun onCreate() {
        // app is assigned first so that code run by ARouter.init can already read it.
        app = this
        ARouter.init(this)
        super.onCreate()
    }

    companion object {
        lateinit var app: Application
    }
}
