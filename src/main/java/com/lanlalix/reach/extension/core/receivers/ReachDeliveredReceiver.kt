/*
 * Subclasses the library's delivery-report receiver, but its status override does nothing with the
 * report.
 */
package com.lanlalix.reach.extension.core.receivers

import android.content.Context
import android.content.Intent
import com.klinker.android.send_message.DeliveredReceiver

class ReachDeliveredReceiver : DeliveredReceiver() {
    override fun onMessageStatusUpdated(context: Context?, intent: Intent?, receiverResultCode: Int) {

    }
}
