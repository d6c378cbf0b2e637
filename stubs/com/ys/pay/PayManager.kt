// Stand-in for the billing SDK (com.ys.pay, Alipay / WeChat pay): no wallet is installed here, so no payment can start.
package com.ys.pay

import android.content.Context

object PayManager {
    /** Only tests set this, to act as if both wallets were installed. */
    var walletsInstalledForTest = false

    /** Only tests set this: it answers whether the wallet completed the payment of an order. */
    var paidForTest: ((order: String) -> Boolean)? = null

    fun isWechatInstalled(): Boolean = walletsInstalledForTest

    fun isAlipayInstalled(context: Context): Boolean = walletsInstalledForTest

    /**
     * Hands an order (Alipay: the signed order string, WeChat: the prepay id) to the wallet and answers
     * (paid, code, msg). No wallet runs here, so the answer is unpaid unless a test's [paidForTest] says otherwise.
     */
    fun pay(order: String, wechat: Boolean, callback: (paid: Boolean, code: String, msg: String) -> Unit) {
        if (paidForTest?.invoke(order) == true) callback(true, if (wechat) "0" else "9000", "支付成功")
        else callback(false, if (wechat) "-1" else "4000", "未安装支付客户端")
    }
}
