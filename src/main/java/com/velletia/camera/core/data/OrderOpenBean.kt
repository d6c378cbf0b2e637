/*
 * Wraps a mutable list of OrderOpenInfo entries, compared by value as a data class.
 */
package com.velletia.camera.core.data

data class OrderOpenBean(
    val items: MutableList<OrderOpenInfo>
)
