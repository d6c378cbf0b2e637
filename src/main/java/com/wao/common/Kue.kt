/*
 * Built lazily on first use of kue, so BaseApplication.app must be set by then or the lateinit
 * read throws.
 */
package com.wao.common

import android.content.Context
import android.content.SharedPreferences

/** The app-wide Kue state: the application [context] and its [prefs]. */
class Kue private constructor(val context: Context) {

    val prefs: SharedPreferences = context.getSharedPreferences("kue_sp", Context.MODE_PRIVATE)

    companion object {
        val kue: Kue by lazy { Kue(BaseApplication.app) }
    }
}
