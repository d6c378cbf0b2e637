/*
 * Passes calls unchanged to EventReporter, which joins the list into one values parameter.
 */
package helpers

/** The name the com.jl.module_camera classes use for EventReporter.report. */
object DataReportHelperUtils {
    fun reportAction(event: String, list: List<String>, view: String) = EventReporter.report(event, list, view)
}
