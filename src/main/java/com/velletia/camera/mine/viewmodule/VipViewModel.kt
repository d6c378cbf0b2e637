/*
 * forceVip is the writable side; refreshEvent exposes the same object as read-only LiveData for
 * observers.
 */
package com.velletia.camera.mine.viewmodule

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Activity-wide VIP events: true is posted when the VIP state must be reloaded. */
class VipViewModel : ViewModel() {
    val forceVip = MutableLiveData<Boolean>()
    val refreshEvent: LiveData<Boolean> get() = forceVip
}
