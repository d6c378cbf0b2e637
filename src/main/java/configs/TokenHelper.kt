/*
 * Reads and writes the backend token in the kue_sp preferences file; KueRequest reads it again on
 * every request.
 */
package configs

import android.content.Context

/** The token the backend issues to the user; sent as the Authorization header. */
object TokenHelper {
    /** Kept in Kue's preferences file. */
    private fun prefs(context: Context) = context.getSharedPreferences("kue_sp", Context.MODE_PRIVATE)

    fun getToken(context: Context): String = prefs(context).getString("token", null) ?: ""

    fun setToken(context: Context, token: String?) {
        // A null token removes the key, after which getToken returns an empty string.
        prefs(context).edit().putString("token", token).apply()
    }
}
