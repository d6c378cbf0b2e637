/*
 * A plain mutable bean. Room stores every field except the two @Ignore ones, with each field name
 * as its column, except id, which is stored as uid.
 */
package entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * The user, as the backend's login/user replies give it (Gson) and as the local user table keeps
 * it (Room table user_info, key column uid). errorCode/errorMessage only carry a login result.
 */
@Entity(tableName = "user_info")
class UserInfoEntity {
    @PrimaryKey
    @ColumnInfo(name = "uid")
    var id: Int = 0
    var token: String = ""
    var user_name: String? = null
    var bingPhone: String? = null
    var member: Int = 0
    var online: Int = 0
    var deleted: Int = 0
    var delete: Boolean = false
    @Ignore
    var errorCode: Int? = null
    @Ignore
    var errorMessage: String? = null
}
