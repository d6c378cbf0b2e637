package helpers

/** jl name of EventReporter.report. */
object DataReportHelperUtils {
    fun reportAction(event: String, list: List<String>, view: String) = EventReporter.report(event, list, view)
}
