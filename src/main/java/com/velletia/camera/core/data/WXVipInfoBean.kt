/*
 * Holds one server response for a VIP purchase: a status and message, signed payment parameters,
 * the order number, the real price and the VIP expiry time, all as strings except status. The
 * `package` field is backquoted because package is a Kotlin keyword.
 */
package com.velletia.camera.core.data

data class WXVipInfoBean(
        val app_id: String,
        val status: Int,
        val msg: String,
        val partner_id: String,
        val prepay_id: String,
        val `package`: String,
        val timestamp: String,
        val sign: String,
        val order_no: String,
        val nonce_str: String,
        val real_price: String,
        val vip_expiration_time: String
)
