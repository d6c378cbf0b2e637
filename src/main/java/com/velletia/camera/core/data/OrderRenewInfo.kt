/*
 * Describes one agreement's number, status and single amount; only isEnd is mutable, defaulting to
 * false.
 */
package com.velletia.camera.core.data

class OrderRenewInfo(
    val id: Int,
    val status: Int,
    val agreement_no: String,
    val name: String,
    val created_at: String,
    val single_amount: String,
    val pay_way: Int,
    var isEnd: Boolean = false,
)
