/*
 * Stores Gson JSON as whole files in one directory created on construction. A missing file reads
 * as null, or as empty text for home data, and each save overwrites the file. One instance is made
 * lazily under a lock from the application context. Age results are keyed by hash and age:
 * saveAgeInfo(h, info with age 30) writes age_h_30, which getAgeInfo(h, 30) reads.
 */
package com.velletia.camera.api.util

import android.content.Context
import com.google.gson.Gson
import com.velletia.camera.core.data.AgeInfo
import com.velletia.camera.core.data.GrabInfo
import java.io.File

/** Files under filesDir/api_cache: the home catalogue and the image results keyed by source hash. */
class LocalStorage private constructor(context: Context) {
    private val dir = File(context.applicationContext.filesDir, "api_cache").apply { mkdirs() }
    private val gson = Gson()

    private fun read(name: String): String? = File(dir, name).takeIf { it.exists() }?.readText()

    private fun write(name: String, text: String) = File(dir, name).writeText(text)

    fun getAgeInfo(hash: String, age: Int): AgeInfo? = read("age_${hash}_$age")?.let { gson.fromJson(it, AgeInfo::class.java) }

    fun saveAgeInfo(hash: String, info: AgeInfo) = write("age_${hash}_${info.age}", gson.toJson(info))

    fun getGrabInfo(hash: String): GrabInfo? = read("grab_$hash")?.let { gson.fromJson(it, GrabInfo::class.java) }

    fun saveGrabInfo(hash: String, info: GrabInfo) = write("grab_$hash", gson.toJson(info))

    fun getHomeData(): String = read("home_data") ?: ""

    fun saveHomeData(data: String) = write("home_data", data)

    companion object {
        private var instance: LocalStorage? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LocalStorage = instance ?: LocalStorage(context).also { instance = it }
    }
}
