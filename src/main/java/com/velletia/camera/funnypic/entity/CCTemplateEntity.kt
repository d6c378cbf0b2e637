/*
 * Holds one template URL string as a plain data value.
 */
package com.velletia.camera.funnypic.entity

data class CCTemplateEntity(val url: String)
