// Stand-in for the magicx.device SDK (device context and device id): the id is a random UUID made once and kept in
// SharedPreferences; the device-id stand-ins device.oaid and oaid.magic answer the same id.
package magicx.device

import android.content.Context

object DeviceContext {
    /** The application context, found without an init call. */
    val context: Context by lazy {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}

object DeviceHelper {
    /** The stable device id ("udi"). */
    @JvmStatic
    fun udi(): String = id(DeviceContext.context)

    /** The id never changes, so this only makes sure it exists. */
    fun refresh() {
        udi()
    }

    @Synchronized
    fun id(context: Context): String {
        val prefs = context.getSharedPreferences("magicx_device", Context.MODE_PRIVATE)
        return prefs.getString("udi", null) ?: java.util.UUID.randomUUID().toString().also {
            prefs.edit().putString("udi", it).apply()
        }
    }
}
