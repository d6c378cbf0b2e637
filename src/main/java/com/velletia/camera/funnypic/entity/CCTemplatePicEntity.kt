/*
 * List item carrying an image string and an item type that picks its adapter layout.
 */
package com.velletia.camera.funnypic.entity

import com.chad.library.adapter.base.entity.MultiItemEntity

data class CCTemplatePicEntity(override val itemType: Int, val image: String): MultiItemEntity {

    /**
     * The two defined item type values.
     */
    companion object {
        const val FIRST_TYPE= 1
        const val SECOND_TYPE = 2
    }
}
