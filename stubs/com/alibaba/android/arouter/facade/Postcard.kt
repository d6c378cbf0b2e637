// Stand-in replacement for ARouter (com.alibaba:arouter-api): the served arouter-api finds routes by scanning
// the APK dex files or through its Gradle plugin, neither of which exists in this build, and its compiler rejects
// @Route on AndroidX fragments. Only the members the app calls.
package com.alibaba.android.arouter.facade

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.launcher.ARouter

/** One trip to a route: its path and the arguments handed to the target. */
class Postcard(val path: String) {
    val extras = Bundle()

    fun withString(key: String, value: String?): Postcard = apply { extras.putString(key, value) }

    /**
     * Activity route: starts it with the extras (null). Fragment route: a new instance with the extras as
     * arguments. Any other route: its provider instance. Unknown path: null.
     */
    @JvmOverloads
    fun navigation(context: Context? = null): Any? {
        val cls = ARouter.routes[path] ?: return null.also { Log.w("ARouter::", "There is no route match the path [$path]") }
        return when {
            Activity::class.java.isAssignableFrom(cls) -> {
                val ctx = context ?: ARouter.app
                val intent = Intent(ctx, cls).putExtras(extras)
                if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The activity starts on the calling thread here, unlike ARouter, which hands the
                // start to the main thread.
                ctx.startActivity(intent)
                null
            }
            Fragment::class.java.isAssignableFrom(cls) ->
                (cls.getDeclaredConstructor().newInstance() as Fragment).also { it.arguments = extras }
            else -> ARouter.provider(cls)
        }
    }
}
