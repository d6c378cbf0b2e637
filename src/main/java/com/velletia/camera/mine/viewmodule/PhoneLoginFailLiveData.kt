/*
 * One process-wide LiveData; instance simply returns this same object.
 */
package com.velletia.camera.mine.viewmodule

import androidx.lifecycle.MutableLiveData

/** Posted true when a phone login hits a deleted account. */
object PhoneLoginFailLiveData : MutableLiveData<Boolean>() {
    val instance get() = this
}
