/*
 * postValue lets updateState be called from any thread. Observers get the value on the main
 * thread, and only the last of several quick posts.
 */
package livedata

import androidx.lifecycle.MutableLiveData

/** Whether the current user is a logged-in member (false for a tourist). */
object MemberStateLiveData : MutableLiveData<Boolean>() {
    val instance get() = this

    fun updateState(member: Boolean) = postValue(member)
}
