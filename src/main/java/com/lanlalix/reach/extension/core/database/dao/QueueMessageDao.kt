/*
 * Runs queries on the queue_messages table; every call is suspend, so it must run from a
 * coroutine.
 */
package com.lanlalix.reach.extension.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanlalix.reach.extension.core.database.models.QueueMessage
import java.util.Calendar
import java.util.Date

@Dao abstract class QueueMessageDao {
    /**
     * Returns the row id that Room assigns, since new messages carry id 0.
     */
    @Insert suspend abstract fun insert(queueMessage: QueueMessage) : Long
    @Update suspend abstract fun update(queueMessage: QueueMessage)
    @Query("SELECT COUNT(1) FROM queue_messages") suspend abstract fun count() : Int
    @Query("SELECT * FROM queue_messages WHERE id=:id") suspend abstract fun getById(id: Long) : QueueMessage?
    @Query("SELECT * FROM queue_messages WHERE publicId=:publicId") suspend abstract fun getByPublicId(publicId: Long) : QueueMessage?
    @Query("DELETE FROM queue_messages WHERE createdAt < :beforeDate") suspend abstract fun deleteOutdatedByDate(beforeDate: Date)

    // Removes messages created more than two hours ago
    suspend open fun deleteOutdated () {
        val calendar = Calendar.getInstance();
        calendar.time = Date()
        // Calendar.HOUR subtracts two hours, so at 14:30 the cutoff is 12:30 and only rows whose
        // createdAt is strictly earlier are deleted; the Date reaches SQL as milliseconds through
        // the converter.
        calendar.add(Calendar.HOUR, -2)
        deleteOutdatedByDate(calendar.time)
    }
}
