/*
 * Keeps the app's current user in step with the backend: it sets up a temporary guest account,
 * logs in by phone and code, logs a member back out to guest, deletes the account and fetches a
 * contact string. Each result is written through the DAO of the lazily built database, saved with
 * MineService and pushed to the injected observable, UserLiveData and MemberStateLiveData.
 * initTourist sends a blocking request and holds the guest path, which initUser, initUserTemp,
 * logOutToTourist and userDelete share in whole or in part. phoneLogin, getUserInfo, sendCode and
 * userDelete use callback requests instead.
 */
package com.zm.module_scan.repository

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alibaba.android.arouter.launcher.ARouter
import com.jeremyliao.liveeventbus.core.Observable
import com.umeng.analytics.MobclickAgent
import com.wao.common.BaseActivity
import com.wao.common.Kue
import com.wao.common.utils.ToastUtils
import com.velletia.camera.mine.DeleteTipsDialog
import com.velletia.camera.mine.service.MineService
import com.velletia.camera.mine.viewmodule.PhoneLoginFailLiveData
import configs.Constants
import configs.get
import configs.getErrorCode
import configs.getErrorMessage
import configs.getHttp
import configs.getSp
import datareport.DataReporter
import entity.UserInfoEntity
import helpers.EventReporter
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import livedata.MemberStateLiveData
import livedata.UserLiveData
import magicx.device.DeviceHelper
import org.json.JSONObject
import service.IQueryBalanceService

/**
 * Every entity the repository produces is posted to liveData, whether guest, logged-in or failed
 * login.
 */
class UserInfoRepository(private val liveData: Observable<UserInfoEntity>) {

    private val queryBalanceService: IQueryBalanceService? =
        ARouter.getInstance().navigation(IQueryBalanceService::class.java)

    /**
     * Built on first access and then shared by all methods, so no database is opened until a user
     * operation needs one.
     */
    val database by lazy {
        createUserDatabase()
    }

    /**
     * One dialog instance per repository, reused on each showDeleteDialog call.
     */
    private val deleteDialog: DeleteTipsDialog = DeleteTipsDialog.create()

    /**
     * Returns true only when a UserInfoEntity is parsed and stored. A reportScene of -1 turns all
     * reporting off, and then an empty token is still accepted. For example, with reportScene 4,
     * errorCode 0, a non-zero id and a token, it reports "as" with "4", "1" and "1".
     */
    private fun initTourist(reportScene: Int = -1): Boolean {
        val response = getHttp(Kue.kue).post {
            baseURL = "https://backend.example/"
            url = "common/login/temp"
            synch = true
            data = mapOf("udi" to Constants.UDI)
        }
        // A null response still yields -1 and a message, so the failure report below always has
        // values.
        val errorCode = response?.getErrorCode() ?: -1
        val errorMessage = response?.getErrorMessage() ?: "未知"
        // An entity parsed with a non-zero error code still goes on to be saved; only the "as"
        // report is skipped.
        response?.get(UserInfoEntity::class.java)?.apply {
            if (reportScene != -1) {
                if (token.isEmpty()) {
                    DataReporter.instance.report(
                        "user", "af",
                        reportScene.toString(), errorCode.toString(), "token 为 null"
                    )
                    return false
                } else if (errorCode == 0) {
                    DataReporter.instance.report(
                        "user",
                        "as",
                        reportScene.toString(),
                        (if (id != 0) 1 else 0).toString(),
                        (if (token.isNotEmpty()) 1 else 0).toString()
                    )
                }
            }
            // Forces guest state: not a member but online, so getOnlineUser finds this row later.
            member = 0
            online = 1
            MineService.saveUserInfo(this)
            // Clearing first leaves this guest as the only stored user.
            database.userInfoDao().deleteAll()
            database.userInfoDao().insert(this)
            liveData.post(this)
            MemberStateLiveData.instance.updateState(false)
            UserLiveData.instance.postValue(0)
            // After this block refreshRWXI reads false. If the stored invitation code is not valid
            // JSON, the exception ends the method before the flag is touched.
            val userRWXIUnCompatible = getSp(Kue.kue).getBoolean("refreshRWXI", false)
            getSp(Kue.kue).getString("invitationCode", "").apply {
                if (!this.isNullOrEmpty()) {
                    // throws when the stored invitation code is not valid JSON
                    JSONObject(this)
                    // When the flag is already false no write is needed, so this branch and the
                    // else branch end in the same state.
                    if (userRWXIUnCompatible) {
                        val edit = getSp(Kue.kue).edit()
                        edit.putBoolean("refreshRWXI", false)
                        edit.apply()
                    }
                } else {
                    val edit = getSp(Kue.kue).edit()
                    edit.putBoolean("refreshRWXI", false)
                    edit.apply()
                }
            }
            return true
        }
        // Reached when the response is null or could not be parsed into an entity.
        if (reportScene != -1) {
            DataReporter.instance.report(
                "user",
                "af",
                reportScene.toString(),
                errorCode.toString(), errorMessage
            )
        }
        return false
    }

    /**
     * Public entry to the guest path; the default -1 sends no reports.
     */
    fun initUserTemp(reportScene: Int = -1): Boolean {
        return initTourist(reportScene)
    }

    internal fun showDeleteDialog() {
        try {
            // A DialogFragment that is already added cannot be shown again, so it is dismissed
            // first.
            if (deleteDialog.isAdded) {
                deleteDialog.dismissAllowingStateLoss()
            }
            deleteDialog.setTipsText("该账号已注销，如有疑问请联系在线客服")
            // Uses the activity held in BaseActivity.activity; any error while showing is caught
            // and dropped.
            deleteDialog.show(BaseActivity.activity.supportFragmentManager, "shoesAddition")
        } catch (e: Throwable) {
        }
    }

    fun getContactQQ(): String {
        val response = getHttp(Kue.kue).get {
            url = "common/getContactQQ"
            synch = true
        }
        // Falls back to the fixed string when there is no response or the error code is non-zero.
        return response?.let {
            if (it.getErrorCode() == 0)
                JSONObject(it.data).getString("data")
            else null
        } ?: "qq:123456789"
    }

    /**
     * Returns at once. The LiveData later gets the parsed entity, or null if the request fails,
     * posted from the callback.
     */
    fun getUserInfo(): LiveData<UserInfoEntity> {
        val data = MutableLiveData<UserInfoEntity>()
        getHttp(Kue.kue).post {
            baseURL = "https://backend.example/"
            url = "common/user"
            then {
                data.postValue(it.get(UserInfoEntity::class.java))
            }
            catch {
                data.postValue(null)
            }
        }
        return data
    }

    fun initUser() {
        try {
            // A guest is only created when no user is marked online; errors from the DAO or the
            // request are printed, not rethrown.
            if (database.userInfoDao().getOnlineUser() == null) {
                initTourist()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun logOutToTourist() {
        // The DAO calls and the blocking guest request run in a coroutine, not on the caller's
        // thread.
        GlobalScope.launch {
            try {
                database.userInfoDao().getOnlineUser()?.let { entity->
                    if (entity.member == 1) {
                        database.userInfoDao().deleteByUid(Constants.UID)
                        Constants.setVip(false)
                        DataReporter.instance.report(
                            "user",
                            "a",
                            "4"
                        )
                        // Scene 4 matches the "a" report above; initTourist then replaces all
                        // stored users with the new guest.
                        initTourist(4)
                        ToastUtils.toast("退出成功")
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }


    /**
     * 登录
     */
    fun phoneLogin(
        phoneNumber: String, safeCode: String,
    ) {
        getHttp(Kue.kue).post {
            url = "common/login/phone"
            data = mapOf(
                "phone" to phoneNumber,
                "code" to safeCode,
                "udi" to Constants.UDI,
            )
            then {
                try {
                    val userInfoEntity =
                        if (it.getErrorCode() == 0) {
                            it.get(UserInfoEntity::class.java).apply {
                                // A deleted account counts as a failed login, and return@then
                                // skips the posts and member-state update below.
                                if (deleted == 1) {
                                    PhoneLoginFailLiveData.instance.postValue(true)
                                    showDeleteDialog()
                                    return@then
                                } else {
                                    DeviceHelper.refresh()
                                    member = 1
                                    online = 1
                                    // Older rows are kept but marked offline, so the inserted user
                                    // is the one getOnlineUser returns.
                                    database.userInfoDao().setAllUserOffline()
                                    database.userInfoDao().insert(this)
                                    MineService.saveUserInfo(this)
                                    MobclickAgent.onProfileSignIn(this.id.toString())
                                    EventReporter.instance.report(
                                        "user_action",
                                        listOf("null", "Login_phone_success", "null", "null")
                                    )
                                    ToastUtils.toast("登录成功")
                                }
                            }
                        } else {
                            //error
                            UserInfoEntity().apply {
                                // On an error code an empty entity is built, so observers still
                                // get an object carrying the server's error.
                                EventReporter.instance.report(
                                    "user_action",
                                    listOf("null", "Login_phone_fail", "null", "null")
                                )
                                ToastUtils.toast("登录失败，${it.getErrorMessage()}")
                            }
                        }.apply {
                            // Both branches are stamped with the server code and message, which
                            // lets observers tell success from failure.
                            errorCode = it.getErrorCode()
                            errorMessage = it.getErrorMessage()
                        }
                    liveData.post(userInfoEntity)
                    UserLiveData.instance.postValue(0)
                    // Only a successful login makes the user a member.
                    if (it.getErrorCode() == 0) MemberStateLiveData.instance.updateState(true)

                } catch (e: Exception) {
                    Log.e("----------->", "--------->error = $e")
                    e.printStackTrace()
                }
            }
            catch {
                // A network failure only shows a toast; liveData and the member state are not
                // updated.
                it.printStackTrace()
                ToastUtils.toast("登录失败，网络错误")
            }
        }
    }

    /**
     * 发送验证码
     */
    fun sendCode(
        phoneNumber: String
    ) {
        // Sent without then or catch, so the result and any failure are ignored.
        getHttp(Kue.kue).post {
            url = "common/send_code_check"
            data = mapOf(
                "phone" to phoneNumber
            )
        }
    }

    /**
     * 注销用户
     */
    fun userDelete(
    ) {
        getHttp(Kue.kue).post {
            baseURL = "https://backend.example/"
            url = "common/user/delete"
            // The returned entity is stored as a non-member online user with the delete flag set,
            // and then goes through the same guest persistence as initTourist.
            then { response ->
                //需要根据后台返回数据更改登录状态，刷新页面
                response.get(UserInfoEntity::class.java).apply {
                    member = 0
                    online = 1
                    delete = true
                    MineService.saveUserInfo(this)
                    // Clearing first leaves the returned entity as the only stored user, as on the
                    // guest path.
                    database.userInfoDao().deleteAll()
                    database.userInfoDao().insert(this)
                    MemberStateLiveData.instance.updateState(false)
                    liveData.post(this)
                    UserLiveData.instance.postValue(0)
                    // Same refreshRWXI handling as in initTourist: the flag ends false unless the
                    // stored invitation code is not valid JSON.
                    val userRWXIUnCompatible = getSp(Kue.kue).getBoolean("refreshRWXI", false)
                    getSp(Kue.kue).getString("invitationCode", "").apply {
                        if (!this.isNullOrEmpty()) {
                            // throws when the stored invitation code is not valid JSON
                            JSONObject(this)
                            if (userRWXIUnCompatible) {
                                val edit = getSp(Kue.kue).edit()
                                edit.putBoolean("refreshRWXI", false)
                                edit.apply()
                            }
                        } else {
                            val edit = getSp(Kue.kue).edit()
                            edit.putBoolean("refreshRWXI", false)
                            edit.apply()
                        }
                    }
                }
            }
        }
    }



}
