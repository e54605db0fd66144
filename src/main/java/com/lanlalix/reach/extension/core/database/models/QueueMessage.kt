/*
 * Describes one row of queue_messages. A message starts as Sending through create and is later
 * marked Sent or Error, and getApiStatus turns the state into an ApiResult.
 */
package com.lanlalix.reach.extension.core.database.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lanlalix.reach.extension.core.database.enums.MessageState
import com.lanlalix.reach.library.core.service.enums.ApiResultCodes
import com.lanlalix.reach.library.core.service.models.ApiResult
import java.util.Date

@Entity(tableName = "queue_messages")
data class QueueMessage (
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var publicId: Long,
    @ColumnInfo(name = "lastSendingParameter") var sendingParameter: Int,
    @ColumnInfo(name = "errorMessage") var errorMessage: String,
    @ColumnInfo(name = "state") var state: MessageState,
    var createdAt: Date,
    var updatedAt: Date
) {

    /**
     * Changes only the object in memory; the row stays as it was until the DAO's update is called
     * with it.
     */
    fun markAsSent () {
        this.state = MessageState.Sent
    }

    fun markAsError (message: String) {
        this.state = MessageState.Error
        this.errorMessage = message
    }

    fun getApiStatus (): ApiResult {
        when (state) {
            // Sending and Sent carry an empty message; only Error passes errorMessage on.
            MessageState.Sending -> { return ApiResult(ApiResultCodes.OkSending, "") }
            MessageState.Sent -> { return ApiResult(ApiResultCodes.OkSent, "") }
            MessageState.Error -> { return ApiResult(ApiResultCodes.Error, errorMessage) }
        }
    }

    companion object {
        fun create (publicId: Long): QueueMessage {
            // Id 0 lets Room assign the key on insert; both timestamps take the current time.
            return QueueMessage(0, publicId, 0, "", MessageState.Sending, Date(), Date())
        }
    }
}
