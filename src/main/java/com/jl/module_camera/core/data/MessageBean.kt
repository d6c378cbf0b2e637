/*
 * Wraps a list of MessageInfo entries under the single field items.
 */
package com.jl.module_camera.core.data

data class MessageBean(
	val items: List<MessageInfo>
)
