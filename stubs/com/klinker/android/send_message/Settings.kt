// Stand-in for com.klinker.android.send_message as this project calls it (the published
// android-smsmms lacks these members): only the called members, sending through the platform.
package com.klinker.android.send_message

import android.telephony.SubscriptionManager

class Settings {
    /** The stand-in always hands messages to the platform's SmsManager. */
    var useSystemSending = true

    /** The stand-in never turns a long text into an MMS. */
    var sendLongAsMms = false

    /** Adds a delivery report intent, broadcast as Transaction.SMS_DELIVERED, to each SMS part. */
    var deliveryReports = false

    /** Sends the message as an MMS even with one recipient and no attachment. */
    var forceMms = false

    /** The SIM to send from; INVALID_SUBSCRIPTION_ID sends from the phone's default SMS SIM. */
    var subscriptionId = SubscriptionManager.INVALID_SUBSCRIPTION_ID
}
