/*
 * Shares MineService's repository. While the view model lives, one forever observer copies every
 * user the bus posts into loginResult, and onCleared removes it. The other calls forward to the
 * repository. refreshUserState runs on an IO coroutine: it makes sure a user exists, saves the
 * online user as current, then posts 0.
 */
package com.velletia.camera.mine.viewmodule

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.velletia.camera.mine.service.MineService
import entity.UserInfoEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import livedata.UserLiveData

/** The user screens' view of UserInfoRepository: login, code, user info, logout. */
class UserInfoViewModel : ViewModel() {
    private val repository = MineService.repository

    /** Each user the repository posts (a phone login result carries errorCode 0 on success). */
    val loginResult = MutableLiveData<UserInfoEntity>()

    /** The result of binding a phone to a logged-in account. */
    val bindResult = MutableLiveData<UserInfoEntity>()

    private val relay = Observer<UserInfoEntity> { loginResult.value = it }

    init {
        MineService.userBus.observeForever(relay)
    }

    /**
     * Without this removal the bus would keep relaying into a cleared view model.
     */
    override fun onCleared() = MineService.userBus.removeObserver(relay)

    fun sendSmsCode(phone: String) = repository.sendCode(phone)

    fun login(phone: String, code: String) = repository.phoneLogin(phone, code)

    fun loadUserInfo() = repository.getUserInfo()

    /** Makes sure a user is online (a tourist if none) and takes over its state. */
    fun refreshUserState() {
        // Launched in GlobalScope, so the work continues after the view model is cleared.
        GlobalScope.launch(Dispatchers.IO) {
            repository.initUser()
            repository.database.userInfoDao().getOnlineUser()?.let { MineService.saveUserInfo(it) }
            // 0 is posted even when no online user is found.
            UserLiveData.instance.postValue(0)
        }
    }

    fun logout() = repository.logOutToTourist()
}
