/*
 * One shared LiveData; instance and liveData are two names for the same object.
 */
package livedata

import androidx.lifecycle.MutableLiveData

/** Posted 0 whenever the user changes (login, tourist, deletion). */
object UserLiveData : MutableLiveData<Int>() {
    val instance get() = this
    val liveData get() = this
}
