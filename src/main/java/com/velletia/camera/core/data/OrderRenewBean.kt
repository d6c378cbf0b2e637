/*
 * Wraps a mutable list of OrderRenewInfo entries, compared by value as a data class.
 */
package com.velletia.camera.core.data

data class OrderRenewBean(
    val items: MutableList<OrderRenewInfo>
)
