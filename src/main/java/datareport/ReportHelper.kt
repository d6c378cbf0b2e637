/*
 * Pass-through aliases that forward their arguments unchanged, so the event names are dress, vip,
 * the given name and value.
 */
package datareport

/** The names the com.jl.module_camera classes use for DataReporter's e / v / reportWithList / reportWithValues. */
object ReportHelper {
    fun report(vararg v: String?) = DataReporter.e(*v)
    fun reportValue(vararg v: String?) = DataReporter.v(*v)
    fun reportParams(name: String, list: List<String>) = DataReporter.reportWithList(name, list)
    fun reportStatus(vararg v: String?) = DataReporter.reportWithValues(*v)
}
