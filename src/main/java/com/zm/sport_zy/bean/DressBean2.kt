package com.zm.sport_zy.bean

import com.velletia.camera.core.data.DressInfo

/*
 * 文件名: DressBean2
 *
 */
data class DressBean2(
    val category_name: String,
    val videos: List<DressInfo>
)
