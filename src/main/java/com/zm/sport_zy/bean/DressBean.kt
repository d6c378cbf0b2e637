package com.zm.sport_zy.bean

import com.velletia.camera.core.data.DressInfo

/*
 * 文件名: DressBean
 *
 */
data class DressBean(
    val category_name: String,
    val videos: List<DressInfo>,
    val level2: List<DressBean2>
)
