/*
 * One stored picture row, also usable as a multi-type list item through itemType.
 */
package com.velletia.camera.funnypic.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.chad.library.adapter.base.entity.MultiItemEntity

@Entity()
data class AddPicEntity(
    override val itemType: Int,
    val image: String,
    var timestamp: Long,
    var status: Boolean = false
) : MultiItemEntity {

    /**
     * This sits outside the constructor, so copy() and equals ignore it; the value 0 lets Room
     * assign a key.
     */
    @PrimaryKey(autoGenerate = true)
    var primaryKey: Long = 0L


    companion object {
        const val TYPE_ONE = 1
        const val TYPE_TWO = 2
    }
}
