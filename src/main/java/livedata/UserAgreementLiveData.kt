/*
 * A LiveData shared across the process; liveData returns the same object.
 */
package livedata

import androidx.lifecycle.MutableLiveData

/** Posted true when the user leaves an agreement page. */
object UserAgreementLiveData : MutableLiveData<Boolean>() {
    val liveData get() = this
}
