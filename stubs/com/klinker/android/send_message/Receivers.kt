// Stand-in for com.klinker.android.send_message as this project calls it: see Settings.kt.
package com.klinker.android.send_message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands each broadcast the stand-in's Transaction asked for, with the radio's result code, on to
 * onMessageStatusUpdated.
 */
abstract class StatusUpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        onMessageStatusUpdated(context, intent, resultCode)
    }

    abstract fun onMessageStatusUpdated(context: Context?, intent: Intent?, receiverResultCode: Int)
}

/** Receives Transaction.SMS_SENT. */
abstract class SentReceiver : StatusUpdatedReceiver()

/** Receives Transaction.MMS_SENT. */
abstract class MmsSentReceiver : StatusUpdatedReceiver()

/** Receives Transaction.SMS_DELIVERED. */
abstract class DeliveredReceiver : StatusUpdatedReceiver()
