/*
 * A Room database at schema version 3, with one table and a DAO that tracks which stored user is
 * online. The two migrations take a version 1 file up to version 3, and they run only when passed
 * to the database builder.
 */
package com.zm.module_scan.repository

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import entity.UserInfoEntity

/** The local user table (database "user"). */
@Database(entities = [UserInfoEntity::class], version = 3, exportSchema = false)
abstract class UserDatabase : RoomDatabase() {
    abstract fun userInfoDao(): UserInfoDao
}

@Dao
interface UserInfoDao {
    /**
     * REPLACE removes a row with the same primary key before inserting, so saving a user again
     * overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: UserInfoEntity)

    @Query("delete from user_info")
    fun deleteAll()

    /**
     * Calling this before inserting the new online user keeps at most one row with online = 1 for
     * getOnlineUser.
     */
    @Query("update user_info set online = 0")
    fun setAllUserOffline()

    @Query("delete from user_info where uid = :uid")
    fun deleteByUid(uid: Int)

    /**
     * With several online rows, limit 1 returns any one of them; with none, it returns null.
     */
    @Query("select * from user_info where online = 1 limit 1")
    fun getOnlineUser(): UserInfoEntity?
}

object UserRoomMigration {
    /** Version 2 added the bound phone number. */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE user_info ADD COLUMN bingPhone TEXT")
        }
    }

    /** Version 3 added account deletion. */
    val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE user_info ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
            // delete is a SQL keyword, hence the backticks.
            database.execSQL("ALTER TABLE user_info ADD COLUMN `delete` INTEGER NOT NULL DEFAULT 0")
        }
    }
}

fun createUserDatabase(): UserDatabase = UserDatabaseHelper.getInstance().userDatabase
