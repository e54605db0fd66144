/*
 * Describes one named setting row whose value sits in the string, int or long column, with
 * createdAt and updatedAt timestamps.
 */
package com.lanlalix.reach.extension.core.database.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "settings")
data class Setting (
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "data_string") var data_string: String,
    @ColumnInfo(name = "data_int") var data_int: Int,
    @ColumnInfo(name = "data_long") var data_long: Long,
    var createdAt: Date,
    var updatedAt: Date
) {

    companion object {
        fun createObject (name: String, intParam: Int,  longParam: Long, stringParam: String) : Setting {
            // Sets id to 0 so the insert gets a generated key, fills all three value columns from
            // the arguments and stamps both dates with the current time.
            return Setting(
                    id = 0,
                    name = name,
                    data_string = stringParam,
                    data_int = intParam,
                    data_long = longParam,
                    createdAt = Date(),
                    updatedAt = Date()
            )
        }
    }
}
