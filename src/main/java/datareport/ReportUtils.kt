/*
 * Sends fixed-name events through DataReporter.send: launch carries the activity's simple class
 * name, and main_visible carries "true" or "false".
 */
package datareport

import android.app.Activity

/** Launch, splash and main-page events. */
object ReportUtils {
    fun reportLaunch(activity: Activity) = DataReporter.send("launch", activity.javaClass.simpleName)
    fun reportSplashFinish() = DataReporter.send("splash_finish")
    fun setVisible(visible: Boolean) = DataReporter.send("main_visible", visible.toString())
    fun setPageVisible(visible: Boolean) = setVisible(visible)
}
