/*
 * Wraps a read-only list of CombosBean plans; data class equality compares the whole list.
 */
package com.velletia.camera.core.data

data class VipTypeBean(
    val combos: List<CombosBean>
)
