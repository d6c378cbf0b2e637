/*
 * Holds one order as read-only values, plus two mutable fields, isEnd and apply_refund_status,
 * that start as false and 0 and can change after creation.
 */
package com.jl.module_camera.core.data

class OrderOpenInfo(val id:Int,
                    val status:Int,
                    val order_no:String,
                    val name:String,
                    val created_at:String,
                    val pay_time:String,
                    val order_money:String,
                    val pay_way:Int,
                    var isEnd:Boolean = false,
                    var apply_refund_status:Int = 0)
