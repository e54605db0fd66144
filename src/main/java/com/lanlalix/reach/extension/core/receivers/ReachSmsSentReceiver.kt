/*
 * Passes SMS sent-status callbacks, one per sent part, to MessageHelper.checkSending; a callback
 * whose context or intent is null is ignored.
 */
package com.lanlalix.reach.extension.core.receivers

import android.content.Context
import android.content.Intent
import com.klinker.android.send_message.SentReceiver
import com.lanlalix.reach.extension.core.helpers.MessageHelper

class ReachSmsSentReceiver : SentReceiver() {
    override fun onMessageStatusUpdated(context: Context?, intent: Intent?, receiverResultCode: Int) {
        if (intent != null && context != null) {
            MessageHelper.checkSending(context, intent, receiverResultCode)
        }
    }
}
