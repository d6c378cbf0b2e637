/*
 * Carries an integer vip flag and an expiration time kept as a string.
 */
package com.velletia.camera.core.data

class UserVipBean(
    val is_vip: Int,
    val vip_expiration_time: String
)
