package com.zm.sport_zy.bean

/*
 * 文件名: DressListInfo
 *
 */
data class DressListInfo(
    val level1: MutableList<DressBean>
)
