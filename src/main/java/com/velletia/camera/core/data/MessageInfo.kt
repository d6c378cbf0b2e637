/*
 * Holds one message's id, title, content and creation time, all read-only.
 */
package com.velletia.camera.core.data

class MessageInfo(
    val id: Int,
    val message_title: String,
    val message_content: String,
    val created_at: String,
)
