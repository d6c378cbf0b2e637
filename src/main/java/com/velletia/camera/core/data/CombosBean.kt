/*
 * Holds one purchasable plan's duration, price strings and labels; Serializable lets instances be
 * written by Java object serialization.
 */
package com.velletia.camera.core.data

import java.io.Serializable

/**
 * Only sign_goods_id, default_pay_way and is_related_install have defaults; every String field
 * must be supplied.
 */
class CombosBean(
    val id: Int,
    //购买时长
    val duration: Int,
    //计费单位
    val duration_unit: String,
    //套餐名
    val name: String,
    //商品价格
    val price: String,
    //单位
    val unit: String,
    val real_price: String,
    val label1: String,
    val label2: String,
    val sign_goods_id: Int = 0,

    val default_pay_way: Int = 3,
    val is_related_install: Int =0,
    val label3: String,
    val discount_price: String,
) : Serializable
