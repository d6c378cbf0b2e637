// Stand-in for the device.oaid OAID SDK: answers the stable device id of the magicx.device stand-in.
package device.oaid

import android.content.Context
import magicx.device.DeviceContext
import magicx.device.DeviceHelper

object OaidHelper {
    fun getOaid(context: Context?): String = DeviceHelper.id(context ?: DeviceContext.context)
}

object OaidUtils {
    fun getOaid(context: Context?): String = OaidHelper.getOaid(context)
}
