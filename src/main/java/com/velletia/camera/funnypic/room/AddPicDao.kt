/*
 * Declares the Room queries for the AddPicEntity table; Room supplies the implementation, and
 * FunnyPicDataBase hands it out through getAddPicDao. The plain methods block the calling thread,
 * which that database allows even on the main thread. The LiveData methods re-run their query
 * whenever the table changes.
 */
package com.velletia.camera.funnypic.room

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface AddPicDao {

    @Query("select * from AddPicEntity")
    fun getAll(): MutableList<AddPicEntity>

    /**
     * Newest rows come first; AddPicViewModel exposes this query as its pics list.
     */
    @Query("select * from AddPicEntity order by timestamp desc")
    fun observeAllByTimestamp(): LiveData<MutableList<AddPicEntity>>

    @Query("select * from AddPicEntity where itemType = :type")
    fun getByType(type: Int): MutableList<AddPicEntity>

    @Query("delete from AddPicEntity")
    fun deleteAll()

    @Query("select count(*) from AddPicEntity")
    fun countAll(): Int

    @Query("select * from AddPicEntity")
    fun observeAll(): LiveData<MutableList<AddPicEntity>>

    @Insert
    fun insert(picEntity: AddPicEntity):Long

    @Update
    fun update(newAddPicEntity: AddPicEntity)

    @Delete
    fun delete(addPicEntity: AddPicEntity)

}
