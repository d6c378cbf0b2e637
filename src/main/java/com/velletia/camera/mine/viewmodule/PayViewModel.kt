/*
 * Sends asynchronous POST requests through getHttp(Kue.kue) for VIP packages, order submission and
 * payment, order and subscription lists, cancellation, messages, a video list and payment config,
 * and publishes each outcome into its own MutableLiveData. Each request method follows one
 * pattern: set url and data, mark the request asynchronous, then in the then callback check
 * getErrorCode. A nonzero code shows the server message as a toast and posts null (false for
 * cancellation); otherwise the response is parsed into a bean and posted. Exceptions while
 * handling a response also post null or false, so observers must treat null as failure. Callers
 * observe a field or getter, then call the matching load method; payLog and postCloseInfo update
 * no request-backed state.
 */
package com.velletia.camera.mine.viewmodule

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.wao.common.Kue
import com.wao.common.utils.ToastUtils
import com.velletia.camera.core.data.MessageBean
import com.velletia.camera.core.data.MessageInfo
import com.velletia.camera.core.data.OrderOpenBean
import com.velletia.camera.core.data.OrderOpenInfo
import com.velletia.camera.core.data.OrderRenewBean
import com.velletia.camera.core.data.OrderRenewInfo
import com.velletia.camera.core.data.PayConfigBean
import com.velletia.camera.core.data.UserVipBean
import com.velletia.camera.core.data.VipInfoBean
import com.velletia.camera.core.data.VipTypeBean
import com.velletia.camera.core.data.WXVipInfoBean
import com.zm.sport_zy.bean.DressBean
import com.zm.sport_zy.bean.DressListInfo
import configs.get
import configs.getErrorCode
import configs.getErrorMessage
import configs.getHttp
import entity.CloseInfo

class PayViewModel : ViewModel() {
    /**
     * Visible to Java as a field and also returned by getVipType; only loadVipType posts to it.
     */
    @JvmField val vipType = MutableLiveData<VipTypeBean>()
    /**
     * Exposed through getVipInfo and filled by loadVipOrderInfo with the parsed payment response.
     */
    private val vipInfo = MutableLiveData<VipInfoBean>()
    /**
     * Exposed through getResultInfo rather than a same-named getter; filled by loadWXVipOrderInfo.
     */
    private val wxVipInfo = MutableLiveData<WXVipInfoBean>()
    @JvmField val userVip = MutableLiveData<UserVipBean>()
    @JvmField val orderOpenList = MutableLiveData<MutableList<OrderOpenInfo>>()
    @JvmField val orderRenewList = MutableLiveData<MutableList<OrderRenewInfo>>()
    /**
     * Holds true only after cancelVip gets a zero error code; every other outcome posts false.
     */
    @JvmField val cancelResult = MutableLiveData<Boolean>()
    /**
     * Set only by postCloseInfo; no network request touches it.
     */
    private val closeInfo = MutableLiveData<CloseInfo>()
    private val payConfig = MutableLiveData<PayConfigBean>()
    @JvmField val dressList = MutableLiveData<MutableList<DressBean>>()
    /**
     * Holds the items of the last requested message page, or null after a failed request.
     */
    private val messageList = MutableLiveData<MutableList<MessageInfo>>()

    fun getCloseInfo(): MutableLiveData<CloseInfo> {
        return closeInfo;
    }

    /**
     * Builds a new CloseInfo on each call, so observers never receive an instance that was changed
     * after it was posted.
     */
    fun postCloseInfo(isFinish: Boolean, flag: String) {
        val newCloseInfo = CloseInfo()
        newCloseInfo.finish = isFinish
        newCloseInfo.flag = flag
        closeInfo.postValue(newCloseInfo)
    }

    /**
     * 消息中心列表
     */
    fun loadMessageList(page: Int) {
        getHttp(Kue.kue).post {
            url = "common/order/app_message_list"
            // page is passed through unchecked, while page_size is fixed at 100, so each call
            // returns at most that many entries from the server.
            data = mapOf(
                "page" to page,
                "page_size" to 100
            )
            /**异步执行 */
            synch = false
            // The callback runs after the response arrives; postValue is used because it is safe
            // to call from whatever thread runs the callback.
            then {
                try {
                    val errorCode = it.getErrorCode()
                    // Any nonzero code counts as failure, whatever the body holds.
                    if (errorCode != 0) {
                        ToastUtils.toast(it.getErrorMessage())
                        // Null marks failure; a successful reply with no messages posts an empty
                        // items list instead, so observers can tell the two apart.
                        messageList.postValue(null)
                        return@then
                    }
                    // Parsing errors, like any other exception in this block, fall to the catch
                    // below and post null.
                    val bean = it[MessageBean::class.java]
                    messageList.postValue(bean.items)
                } catch (e: Exception) {
                    messageList.postValue(null)
                }
            }
        }
    }

    fun getMessageList(): MutableLiveData<MutableList<MessageInfo>> {
        return messageList;
    }

    /***
     * 获取结果
     */
    fun getResultInfo(): MutableLiveData<WXVipInfoBean> {
        return wxVipInfo
    }

    /**
     * Sends fixed order_type and pay_way values with the caller's id, title and discount flag;
     * use_discount defaults to 0. The parsed WXVipInfoBean is read through getResultInfo.
     */
    fun loadWXVipOrderInfo(order_type_id: Int, title_body: String, use_discount: Int = 0) {
        getHttp(Kue.kue).post {
            url = "common/order/submit"
            data = mapOf(
                "order_type" to 3,
                "order_type_id" to order_type_id,
                "title_body" to title_body,
                "pay_way" to 1,
                "use_discount" to use_discount
            )
            /**异步执行 */
            synch = false
            then {
                try {
                    val errorCode = it.getErrorCode()
                    if (errorCode != 0) {
                        ToastUtils.toast(it.getErrorMessage())
                        wxVipInfo.postValue(null)
                        return@then
                    }
                    val bean = it[WXVipInfoBean::class.java]
                    wxVipInfo.postValue(bean)
                } catch (e: Exception) {
                    wxVipInfo.postValue(null)
                }
            }
        }
    }

    /***
     * 获取结果
     */
    fun getVipInfo(): MutableLiveData<VipInfoBean> {
        return vipInfo
    }

    fun getDressList(): MutableLiveData<MutableList<DressBean>> {
        return dressList
    }

    fun loadVipOrderInfo(
        goods_id: Int,
        isRenew: Boolean,
        sign_goods_id: Int = 0,
        use_discount: Int = 0
    ) {
        getHttp(Kue.kue).post {
            url = "common/order/pay"
            // isRenew picks the body: both send pay_way 3 and goods_id, but renewal adds
            // sign_goods_id while a new purchase adds use_discount. For example
            // loadVipOrderInfo(5, true, 9) sends pay_way 3, goods_id 5, sign_goods_id 9 and no
            // use_discount.
            data = if (isRenew) mapOf(
                "pay_way" to 3,
                "goods_id" to goods_id,
                "sign_goods_id" to sign_goods_id
            ) else mapOf(
                "pay_way" to 3,
                "goods_id" to goods_id,
                "use_discount" to use_discount
            )
            /**异步执行 */
            synch = false
            then {
                try {
                    val errorCode = it.getErrorCode()
                    if (errorCode != 0) {
                        ToastUtils.toast(it.getErrorMessage())
                        vipInfo.postValue(null)
                        return@then
                    }
                    // Success posts the whole VipInfoBean, which observers of getVipInfo receive.
                    val payResult = it[VipInfoBean::class.java]
                    vipInfo.postValue(payResult)
                } catch (e: Exception) {
                    vipInfo.postValue(null)
                }
            }
        }
    }

    fun getOrderRenewList(): MutableLiveData<MutableList<OrderRenewInfo>> {
        return orderRenewList
    }

    fun getPayConfig(): MutableLiveData<PayConfigBean> {
        return payConfig
    }

    fun getOrderOpenList(): MutableLiveData<MutableList<OrderOpenInfo>> {
        return orderOpenList
    }

    fun getVipType(): MutableLiveData<VipTypeBean> {
        return vipType
    }

    fun getUserVip(): MutableLiveData<UserVipBean> {
        return userVip
    }

    fun getCancelResult(): MutableLiveData<Boolean> {
        return cancelResult
    }

    /**
     * The sign_goods_id argument is sent under the key payment_sign_id.
     */
    fun cancelVip(sign_goods_id: Int) {
        getHttp(Kue.kue).post {
            url = "common/order/payment_unsign"
            data = mapOf(
                "payment_sign_id" to sign_goods_id
            )
            /**异步执行 */
            synch = false
            then {
                try {
                    val errorCode = it.getErrorCode()
                    if (errorCode != 0) {
                        ToastUtils.toast(it.getErrorMessage())
                        cancelResult.postValue(false)
                        return@then
                    }
                    // The success toast is shown before true is posted, so it appears even if no
                    // observer is active.
                    ToastUtils.toast("取消订阅成功")
                    cancelResult.postValue(true)
                } catch (e: Exception) {
                    cancelResult.postValue(false)
                }
            }
        }
    }

    /**
     * Takes no parameters and sends no data map; the result goes to userVip.
     */
    fun loadUserVip() {
        getHttp(Kue.kue).post {
            url = "common/user/vip_info"
            /**异步执行 */
            synch = false
            then {
                try {
                    val errorCode = it.getErrorCode()
                    if (errorCode != 0) {
                        ToastUtils.toast(it.getErrorMessage())
                        userVip.postValue(null)
                        return@then
                    }
                    // This local only shadows the vipType field inside this block; the value is
                    // posted to userVip.
                    val vipType = it[UserVipBean::class.java]
                    userVip.postValue(vipType)
                } catch (e: Exception) {
                    userVip.postValue(null)
                }
            }
        }
    }

    fun loadVipType() {
        getHttp(Kue.kue).post {
            url = "common/order/vip_packages"
            /**异步执行 */
            synch = false
            then {
                try {
                    val errorCode = it.getErrorCode()
                    if (errorCode != 0) {
                        ToastUtils.toast(it.getErrorMessage())
                        vipType.postValue(null)
                        return@then
                    }
                    // The local vipType shadows the field here, which is why the next line needs
                    // this@PayViewModel to reach the LiveData; the null posts above and below run
                    // outside this local's scope and so hit the field directly.
                    val vipType = it[VipTypeBean::class.java]
                    this@PayViewModel.vipType.postValue(vipType)
                } catch (e: Exception) {
                    vipType.postValue(null)
                }
            }
        }
    }


    /**
     * Same paging as the message list: caller's page, fixed page_size of 100, and only the items
     * list is posted.
     */
    fun loadOrderOpenList(page: Int) {
        getHttp(Kue.kue).post {
            url = "common/order/order_list"
            data = mapOf(
                "page" to page,
                "page_size" to 100
            )
            /**异步执行 */
            synch = false
            then {
                try {
                    val errorCode = it.getErrorCode()
                    if (errorCode != 0) {
                        ToastUtils.toast(it.getErrorMessage())
                        orderOpenList.postValue(null)
                        return@then
                    }
                    // Only items is kept; other fields of OrderOpenBean are dropped.
                    val openOrderResult = it[OrderOpenBean::class.java]
                    orderOpenList.postValue(openOrderResult.items)
                } catch (e: Exception) {
                    orderOpenList.postValue(null)
                }
            }
        }
    }

    /**
     * Posts the items of OrderRenewBean; null again means the request or parsing failed.
     */
    fun loadOrderRenewList(page: Int) {
        getHttp(Kue.kue).post {
            url = "common/order/payment_sign_list"
            data = mapOf(
                "page" to page,
                "page_size" to 100
            )
            /**异步执行 */
            synch = false
            then {
                try {
                    val errorCode = it.getErrorCode()
                    if (errorCode != 0) {
                        ToastUtils.toast(it.getErrorMessage())
                        orderRenewList.postValue(null)
                        return@then
                    }
                    val renewOrderResult =
                        it[OrderRenewBean::class.java]
                    orderRenewList.postValue(renewOrderResult.items)
                } catch (e: Exception) {
                    orderRenewList.postValue(null)
                }
            }
        }
    }

    /**
     * Requests the video list and publishes only its level1 list into dressList.
     */
    fun loadDressList() {
        getHttp(Kue.kue).post {
            url = "video/camera/video_list"
            /**异步执行 */
            synch = false
            then {
                try {
                    val errorCode = it.getErrorCode()
                    if (errorCode != 0) {
                        ToastUtils.toast(it.getErrorMessage())
                        dressList.postValue(null)
                        return@then
                    }
                    val dressListInfo = it[DressListInfo::class.java]
                    // An empty level1 posts null, so for this list observers cannot tell an empty
                    // result from a failed request.
                    if (dressListInfo.level1.isNotEmpty()) {
                        dressList.postValue(dressListInfo.level1)
                    } else {
                        dressList.postValue(null)
                    }
                } catch (e: Exception) {
                    dressList.postValue(null)
                }
            }
        }
    }

    /**
     * Sends the payment signature with a code and message string; the response is never examined
     * and no LiveData changes.
     */
    fun payLog(pay_sign: String, code: String, msg: String) {
        getHttp(Kue.kue).post {
            url = "video/pay_log"
            /**异步执行 */
            synch = false
            data = mapOf(
                "pay_sign" to pay_sign,
                "code" to code,
                "msg" to msg
            )
            // Left empty, so errors and replies from this request are ignored.
            then {
            }
        }
    }

    /**
     * Loads the payment configuration; a failure toasts the server message and posts null, success
     * posts the parsed PayConfigBean.
     */
    fun loadPayConfig() {
        getHttp(Kue.kue).post {
            url = "video/pay_conf"
            /**异步执行 */
            synch = false
            then {
                try {
                    val errorCode = it.getErrorCode()
                    if (errorCode != 0) {
                        ToastUtils.toast(it.getErrorMessage())
                        payConfig.postValue(null)
                        return@then
                    }
                    val pay_config = it[PayConfigBean::class.java]
                    payConfig.postValue(pay_config)
                } catch (e: Exception) {
                    payConfig.postValue(null)
                }
            }
        }
    }
}
