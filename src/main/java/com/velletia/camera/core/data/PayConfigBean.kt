/*
 * Pairs a name with a url string; both are read-only and required.
 */
package com.velletia.camera.core.data

class PayConfigBean(
    val name: String,
    val url: String
)
