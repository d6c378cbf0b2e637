/*
 * Only getToken does any work: one POST whose reply sets the returned LiveData later.
 */
package com.ys.peaswalk.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.wao.common.Kue
import com.zm.module.share.data.NewShareQrcodeEntity
import configs.getErrorCode
import configs.getHttp
import entity.AsyTimeEntity

object MainRepository {
    /** Checks the stored token with the backend: true when it still names a user. */
    fun getToken(): LiveData<Boolean> {
        val result = MutableLiveData<Boolean>()
        getHttp(Kue.kue).post {
            url = "common/user"
            // An error code of 0 means the token names a user; any other code, or a failed
            // request, gives false.
            then { result.value = it.getErrorCode() == 0 }
            catch { result.value = false }
        }
        return result
    }

    /** This app has no share code, push switch or timing config: nothing comes. */
    fun newShareCode(): LiveData<NewShareQrcodeEntity> = MutableLiveData()

    /**
     * Holds false from the start, so observers get it at once.
     */
    fun getJGSwitch(): LiveData<Boolean> = MutableLiveData(false)

    fun getAsyTime(): AsyTimeEntity? = null
}
