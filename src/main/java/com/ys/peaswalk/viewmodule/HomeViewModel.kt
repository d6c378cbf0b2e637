/*
 * Exposes LiveData for a screen to observe: the token, share-code and switch results each come
 * from a MainRepository call that runs again whenever its private trigger LiveData is set, and
 * asyTime is filled from a coroutine. navTabs and dayHour are plain holders that this class never
 * sets.
 */
package com.ys.peaswalk.viewmodule

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.ys.peaswalk.entity.NavTabEntity
import com.ys.peaswalk.repository.MainRepository
import com.zm.module.share.data.NewShareQrcodeEntity

import entity.AsyTimeEntity
import entity.DayHourEntity

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    private val tokenText = MutableLiveData<String>()
    val navTabs = MutableLiveData<List<NavTabEntity>>()
    private val tokenRequest = MutableLiveData<Int>()

    /**
     * Each time tokenRequest is set, even to the same value 1, switchMap calls
     * MainRepository.getToken again and follows the new LiveData, but only while tokenResult has
     * an active observer.
     */
    private val tokenResult: LiveData<Boolean> = Transformations.switchMap(tokenRequest) {
        MainRepository.getToken()
    }

    fun getToken(): LiveData<Boolean> = tokenResult


    private val shareCodeTrigger = MutableLiveData<Void?>()
    /**
     * A null value still counts as a change, so each triggerShareCode call fetches a new share
     * code.
     */
    val shareQrcode: LiveData<NewShareQrcodeEntity> = Transformations.switchMap(shareCodeTrigger) {
        MainRepository.newShareCode()
    }


    private val jgSwitchTrigger = MutableLiveData<Int>()
    val jgSwitch: LiveData<Boolean> = Transformations.switchMap(jgSwitchTrigger) {
        MainRepository.getJGSwitch()
    }

    val dayHour = MutableLiveData<DayHourEntity>()
    val asyTime = MutableLiveData<AsyTimeEntity>()

    /**
     * These triggers use setValue, so they must be called on the main thread.
     */
    fun triggerShareCode() { shareCodeTrigger.value = null }
    fun loadToken() { tokenRequest.value = 1 }
    fun resetJgSwitch() { jgSwitchTrigger.value = -1 }

    fun loadAsyTime() {
        GlobalScope.launch {
            // postValue is used because the coroutine runs off the main thread.
            asyTime.postValue(MainRepository.getAsyTime())
        }
    }
}
