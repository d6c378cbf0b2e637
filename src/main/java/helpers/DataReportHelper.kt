/*
 * Logs each event with its parameter map under the tag DataReportHelper, then posts it to Umeng as
 * a keyed event; reportEvent is only an alias.
 */
package helpers

import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.wao.common.BaseApplication

/** Activation events (e.g. campaign_id=app_active), handed to Umeng with their parameters. */
object DataReportHelper {
    fun report(name: String, params: Map<String, String>) {
        Log.i("DataReportHelper", "$name $params")
        MobclickAgent.onEvent(BaseApplication.app, name, params)
    }

    fun reportEvent(name: String, params: Map<String, String>) = report(name, params)
}
