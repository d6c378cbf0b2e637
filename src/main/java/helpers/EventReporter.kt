/*
 * Packs the values into two parameters: report("tap", listOf("a", "b"), "home") sends {values=a|b,
 * view=home}.
 */
package helpers

/** User-action events: event name, its values and the view they come from. */
object EventReporter {
    val instance get() = this

    fun report(event: String, list: List<String> = emptyList(), view: String = "") =
        DataReportHelper.report(event, mapOf("values" to list.joinToString("|"), "view" to view))
}
