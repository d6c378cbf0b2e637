/*
 * Each getter reads through org.json's opt methods, which never throw for a missing key or a wrong
 * type.
 */
package com.velletia.camera.video.util

import org.json.JSONArray
import org.json.JSONObject

/** Null-safe reads of a reply's JSON: a missing object or key gives the default. */
object JsonUtil {
    @JvmStatic
    fun getJsonObject(json: JSONObject?, key: String): JSONObject? = json?.optJSONObject(key)

    @JvmStatic
    fun getJsonArray(json: JSONObject?, key: String): JSONArray? = json?.optJSONArray(key)

    /**
     * optInt also converts numbers and numeric text, so 5.9 or "5" gives 5; other values give def.
     */
    @JvmStatic
    fun getInt(json: JSONObject?, key: String, def: Int): Int = json?.optInt(key, def) ?: def

    @JvmStatic
    fun getString(json: JSONObject?, key: String, def: String): String = json?.optString(key, def) ?: def

    @JvmStatic
    fun getBoolean(json: JSONObject?, key: String, def: Boolean): Boolean = json?.optBoolean(key, def) ?: def
}
