/*
 * Records the outcome of SMS and MMS sent-status callbacks on the queued message they belong to.
 * checkSending reads the message id and part count from the broadcast intent and loads the queue
 * message. It acts only while that message is in the Sending state. Each successful part raises
 * sendingParameter until it equals the part count, and then the message is marked sent. A failed
 * part marks the message errored and reports it to Crashlytics. Every change is saved through
 * updateQueueMessage, and the single-permit semaphore lets only one callback at a time read and
 * increment the counter.
 */
package com.lanlalix.reach.extension.core.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lanlalix.reach.extension.core.database.ReachDatabase
import com.lanlalix.reach.extension.core.database.enums.MessageState
import com.lanlalix.reach.extension.core.database.models.QueueMessage
import com.lanlalix.reach.library.core.exceptions.TextMessageAutomationException
import com.lanlalix.reach.library.core.helpers.SmsSendingErrorHelper
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Date
import java.util.concurrent.Semaphore

object MessageHelper {

    /**
     * Serializes handling of sent-status callbacks so that the parts counter
     * of a queued message is updated by one callback at a time.
     */
    internal val sharedSendingLock = Semaphore(1)

    fun checkSending(context: Context, intent: Intent, receiverResultCode: Int) {
        // runBlocking holds the receiver's thread until the launched block, including the database
        // read and write, has finished.
        runBlocking {
            launch {
                try {
                    sharedSendingLock.acquire()
                    val success = receiverResultCode == Activity.RESULT_OK

                    val id = intent.getLongExtra("reach_message_id", -1)
                    // A missing part count defaults to 1, so one successful callback completes the
                    // message.
                    val partsCount = intent.getIntExtra("parts_count", 1)

                    // A missing id arrives as -1 and ends here, as does an id of zero.
                    if (id <= 0) return@launch

                    val database = ReachDatabase.getInstance(context)
                    val queueMessage = database.queueMessageDao().getById(id) ?: return@launch

                    // Any other state is left untouched, so a part reported after the message has
                    // left Sending changes nothing.
                    if (queueMessage.state != MessageState.Sending) return@launch

                    if (success) {
                        queueMessage.sendingParameter = queueMessage.sendingParameter + 1
                        // Example: with parts_count 3, the third success raises the counter from 2
                        // to 3, which matches, so the message is marked sent.
                        if (partsCount == queueMessage.sendingParameter) {
                            queueMessage.markAsSent()
                        }
                    } else {
                        // One failed part is enough to mark the whole message errored.
                        val error = SmsSendingErrorHelper.getErrorDescription(receiverResultCode)
                        queueMessage.markAsError(error)
                        FirebaseCrashlytics.getInstance().recordException(TextMessageAutomationException(error))
                    }

                    // The save also runs for intermediate counts, so partial progress is stored.
                    updateQueueMessage(queueMessage)
                } finally {
                    sharedSendingLock.release()
                }
            }
        }
    }

    internal suspend fun updateQueueMessage(queueMessage: QueueMessage) {
        // This call passes no context; within checkSending it runs after getInstance(context) has
        // already been called.
        val database = ReachDatabase.getInstance()

        // Refresh the timestamp before saving the message.
        queueMessage.updatedAt = Date()

        database.queueMessageDao().update(queueMessage)
    }
}
