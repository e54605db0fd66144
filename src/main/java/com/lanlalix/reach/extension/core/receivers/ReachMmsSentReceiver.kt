/*
 * Passes MMS sent-status callbacks to MessageHelper.checkSending, which updates the matching queue
 * message; a callback whose context or intent is null is dropped.
 */
package com.lanlalix.reach.extension.core.receivers

import android.content.Context
import android.content.Intent
import com.klinker.android.send_message.MmsSentReceiver
import com.lanlalix.reach.extension.core.helpers.MessageHelper

class ReachMmsSentReceiver : MmsSentReceiver() {
    override fun onMessageStatusUpdated(context: Context?, intent: Intent?, receiverResultCode: Int) {
        if (intent != null && context != null) {
            MessageHelper.checkSending(context, intent, receiverResultCode)
        }
    }
}
