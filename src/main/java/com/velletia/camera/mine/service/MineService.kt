/*
 * Builds the repository lazily around the user_info bus and shares it with UserInfoViewModel;
 * initUserTemp forwards to it. saveUserInfo copies a user into process-wide state read by other
 * code: its token into TokenHelper, its id into Constants.UID, and its tourist status.
 */
package com.velletia.camera.mine.service

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.core.Observable
import com.wao.common.BaseApplication
import com.zm.module_scan.repository.UserInfoRepository
import configs.Constants
import configs.TokenHelper
import entity.UserInfoEntity
import service.IMineService

/** The user service: creates the tourist user and keeps the current user's token and state. */
@Route(path = "/mine/service")
class MineService : IMineService {
    override fun init(context: Context?) {}

    override fun initUserTemp(type: Int): Boolean = repository.initUserTemp(type)

    companion object {
        /** Every user change (tourist, login, deletion) is posted here. */
        val userBus: Observable<UserInfoEntity> get() = LiveEventBus.get("user_info", UserInfoEntity::class.java)

        // Created on first access, whether from this service or a view model, and then kept for
        // the life of the process.
        val repository by lazy { UserInfoRepository(userBus) }

        /** Makes [user] the current one: its token goes with every request. */
        fun saveUserInfo(user: UserInfoEntity) {
            TokenHelper.setToken(BaseApplication.app, user.token)
            Constants.UID = user.id
            // member 0 means tourist; any other value counts as a member.
            Constants.IS_TOURIST = user.member == 0
        }
    }
}
