/*
 * Room database holding the AddPicEntity table, kept as one shared instance that is built on first
 * use and returned by every later getDatabase call.
 */
package com.velletia.camera.funnypic.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [AddPicEntity::class], version = 1)
abstract class FunnyPicDataBase : RoomDatabase() {

    companion object {

        private var instance: FunnyPicDataBase? = null

        fun getDatabase(context: Context): FunnyPicDataBase {


            instance?.let {
                return it
            }

            // Uses the application context so that no Activity is held. Allows main-thread queries
            // so the DAO's blocking methods can run on the UI thread.
            return Room.databaseBuilder(
                context.applicationContext,
                FunnyPicDataBase::class.java, "app_database"
            )
                .allowMainThreadQueries()
                .build().apply {
                    instance = this
                }
        }

    }

    abstract fun getAddPicDao(): AddPicDao

}
