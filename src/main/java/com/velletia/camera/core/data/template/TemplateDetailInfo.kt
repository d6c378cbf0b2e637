/*
 * Adds two nullable URLs to TemplateInfo; both stay null until set.
 */
package com.velletia.camera.core.data.template

/** A template with its background (position 2) and foreground (position 3) pictures. */
class TemplateDetailInfo : TemplateInfo() {
    var bgUrl: String? = null
    var fgUrl: String? = null
}
