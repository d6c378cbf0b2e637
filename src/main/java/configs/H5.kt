/*
 * Builds each page URL from backendUrl() on every read, so a changed serverUrl applies at once.
 */
package configs

/** Web pages of the app, served by the backend. */
object H5 {
    val USER_AGREEMENT get() = "${backendUrl()}h5/user_agreement.html"
    val PRIVACE_POLICY get() = "${backendUrl()}h5/privacy_policy.html"
    val AUTO_RENEWAL get() = "${backendUrl()}h5/auto_renewal.html"
}
