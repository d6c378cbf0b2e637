/*
 * Holds one message: numeric id, title, content text and creation time string.
 */
package com.jl.module_camera.core.data

class MessageInfo (
    val id:Int,
    val message_title:String,
    val message_content:String,
    val created_at:String
)
