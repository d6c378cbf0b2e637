/*
 * Groups an int status with message, sign, price and expiration strings, compared by value.
 */
package com.velletia.camera.core.data

data class VipInfoBean(
    val status: Int,
    val msg: String,
    val sign: String,
    val real_price: String,
    val vip_expiration_time: String
)
