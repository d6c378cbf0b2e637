// Stand-in for the oaid.magic OAID SDK: answers the stable device id of the magicx.device stand-in.
package oaid.magic

import android.content.Context
import device.oaid.OaidHelper

object MagicOAID {
    fun get(context: Context?): String = OaidHelper.getOaid(context)
}
