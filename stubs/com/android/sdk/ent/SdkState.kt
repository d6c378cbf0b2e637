// Stand-in for the "ent" SDK's audit/risk-control state (com.android.sdk.ent): a fixed "not audited" state,
// result code -1 (no verdict) and an audit that has not started.
package com.android.sdk.ent

object SdkState {
    fun resultCode(): Int = -1
    fun isAuditing(): Boolean = false
    fun isAuditPending(): Boolean = false
    fun isAuditRetrying(): Boolean = false
    fun isAuditNotStarted(): Boolean = true
}
