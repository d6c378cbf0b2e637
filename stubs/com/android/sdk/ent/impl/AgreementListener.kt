// Stand-in for the "ent" splash/agreement SDK (com.android.sdk.ent): listener for the two links of the agreement dialog.
package com.android.sdk.ent.impl

interface AgreementListener {
    fun onPrivacyPolicyClick()
    fun onUserAgreementClick()
}
