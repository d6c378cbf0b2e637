/*
 * One app-wide LiveData that carries close requests. postData wraps a finish flag and a tag in a
 * CloseInfo and posts it through postValue, so it can be called from any thread.
 */
package com.velletia.camera.data

import androidx.lifecycle.MutableLiveData
import entity.CloseInfo

object CloseVipLiveData : MutableLiveData<CloseInfo>() {
    fun postData(isFinish: Boolean, flag: String) {
        val info = CloseInfo()
        info.isFinish =isFinish
        info.flag =flag
        postValue(info)
    }
}
