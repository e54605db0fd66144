/*
 * Maps the enum and Date fields to columns Room can store: MessageState as its ordinal and Date as
 * epoch milliseconds.
 */
package com.lanlalix.reach.extension.core.database.converters

import androidx.room.TypeConverter
import com.lanlalix.reach.extension.core.database.enums.MessageState
import java.util.Date

class DatabaseTypeConverter {

    @TypeConverter
    fun toMessageState(value: Int) : MessageState {
        // Indexes by ordinal, not by the type field, so an int outside 0..2 throws.
        return MessageState.values()[value]
    }

    @TypeConverter
    fun fromMessageState(state: MessageState) : Int {
        return state.ordinal
    }

    @TypeConverter
    fun fromTimestamp(value: Long): Date {
        return Date(value)
    }

    @TypeConverter
    fun dateToTimestamp(date: Date): Long {
        return date.time
    }

}
