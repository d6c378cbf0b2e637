/*
 * Wraps a mutable list of MessageInfo items, compared by value as a data class.
 */
package com.velletia.camera.core.data

data class MessageBean(
    val items: MutableList<MessageInfo>
)
