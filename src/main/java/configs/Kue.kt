/*
 * Kotlin extensions that give Kue its preferences and the shared HTTP client, and let an ImageView
 * load a URL through Glide.
 */
@file:JvmName("KueExt")

package configs

import android.content.SharedPreferences
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.wao.common.Kue

/** Route opened first by MainActivity: "/app/index", or "/sport_zy/zy_index" in review builds. */
var APP_MAIN = "/app/index"

val Kue.sp: SharedPreferences
    get() = prefs

/**
 * The JvmName renames prevent a JVM clash: the sp getter, this extension and the top-level
 * getSp(kue) would all compile to getSp(Kue).
 */
@JvmName("spOf")
fun Kue.getSp(): SharedPreferences = sp

@JvmName("spOfKue")
fun getSp(kue: Kue): SharedPreferences = kue.sp

fun Kue.getHttp(): KueHttp = KueHttp

@JvmName("httpOf")
fun getHttp(kue: Kue): KueHttp = KueHttp

fun ImageView.load(url: String?) {
    Glide.with(this).load(url).into(this)
}
