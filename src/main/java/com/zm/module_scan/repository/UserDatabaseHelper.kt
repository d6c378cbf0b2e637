/*
 * Opens the Room database "user", upgrading it through migrations 1 to 2 and 2 to 3, and shares
 * one helper through a lazily created singleton.
 */
package com.zm.module_scan.repository

import android.content.Context

import androidx.room.Room

import com.wao.common.BaseApplication

class UserDatabaseHelper(context: Context) {
    val userDatabase: UserDatabase = Room.databaseBuilder(
        context,
        UserDatabase::class.java, "user"
    ).allowMainThreadQueries() // the http then-callbacks write it on the main thread
        .addMigrations(UserRoomMigration.MIGRATION_1_2)
        .addMigrations(UserRoomMigration.MIGRATION_2_3)
        .build()

    companion object {
        @Volatile
        private var INSTANCE: UserDatabaseHelper? = null

        // Double-checked locking: @Volatile makes the write seen by other threads, and the second
        // check inside the lock stops two threads from each building a helper.
        fun getInstance(): UserDatabaseHelper {
            if (INSTANCE == null) {
                synchronized(UserDatabaseHelper::class) {
                    if (INSTANCE == null) {
                        // BaseApplication.app must already be set before the first call.
                        INSTANCE = UserDatabaseHelper(BaseApplication.app)
                    }
                }
            }
            return INSTANCE!!
        }
    }
}
