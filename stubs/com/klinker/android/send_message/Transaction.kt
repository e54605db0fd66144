// Stand-in for com.klinker.android.send_message as this project calls it: see Settings.kt.
package com.klinker.android.send_message

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Sends a Message through the platform's SmsManager: a text as its divided parts, and an MMS (forced,
 * or with attachments) as an m-send-req PDU file. Each sent result comes back as a broadcast to this
 * app's receivers, with the message id and the number of results to expect.
 */
class Transaction(private val context: Context, private val settings: Settings) {

    fun sendNewMessage(messageId: Long, message: Message, threadId: Long) {
        if (settings.forceMms || message.parts.isNotEmpty()) {
            sendMms(messageId, message)
        } else {
            sendSms(messageId, message)
        }
    }

    // The chosen SIM's SmsManager, else the default SMS SIM's, else the platform's default one.
    @Suppress("DEPRECATION")
    private fun getSmsManager(): SmsManager {
        val subscriptionId = if (settings.subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            settings.subscriptionId
        } else {
            SmsManager.getDefaultSmsSubscriptionId()
        }
        return if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        } else {
            SmsManager.getDefault()
        }
    }

    private fun sendSms(messageId: Long, message: Message) {
        val smsManager = getSmsManager()
        val parts = smsManager.divideMessage(message.text)
        val partsCount = parts.size * message.addresses.size
        val sentIntent = getBroadcast(SMS_SENT, messageId, partsCount)
        val deliveredIntent = if (settings.deliveryReports) getBroadcast(SMS_DELIVERED, messageId, partsCount) else null

        message.addresses.forEach { address ->
            smsManager.sendMultipartTextMessage(
                address,
                null,
                parts,
                ArrayList(parts.map { sentIntent }),
                deliveredIntent?.let { ArrayList(parts.map { deliveredIntent }) }
            )
        }
    }

    private fun sendMms(messageId: Long, message: Message) {
        val folder = File(context.cacheDir, "send_message").apply { mkdirs() }
        val file = File(folder, "$messageId.pdu")
        file.writeBytes(encodeSendRequest(messageId, message))
        val uri = FileProvider.getUriForFile(context, context.packageName + ".send_message", file)

        getSmsManager().sendMultimediaMessage(context, uri, null, null, getBroadcast(MMS_SENT, messageId, 1))
    }

    private fun getBroadcast(action: String, messageId: Long, partsCount: Int): PendingIntent {
        val intent = Intent(action)
            .setPackage(context.packageName)
            .putExtra(EXTRA_MESSAGE_ID, messageId)
            .putExtra(EXTRA_PARTS_COUNT, partsCount)
        // One request code a message, so that a later message does not take over an earlier one's
        // extras.
        return PendingIntent.getBroadcast(
            context, messageId.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * An m-send-req PDU (OMA MMS encapsulation 1.2): the headers, then a multipart/mixed body of the
     * text and the attachments.
     */
    private fun encodeSendRequest(messageId: Long, message: Message): ByteArray {
        val pdu = ByteArrayOutputStream()
        pdu.write(0x8C); pdu.write(0x80) // X-Mms-Message-Type: m-send-req
        pdu.write(0x98); pdu.writeText("T$messageId") // X-Mms-Transaction-Id
        pdu.write(0x8D); pdu.write(0x92) // X-Mms-MMS-Version: 1.2
        pdu.write(0x89); pdu.write(0x01); pdu.write(0x81) // From: insert-address-token
        message.addresses.forEach { pdu.write(0x97); pdu.writeText("$it/TYPE=PLMN") } // To
        pdu.write(0x84); pdu.write(0xA3) // Content-Type: application/vnd.wap.multipart.mixed

        val text = if (message.text.isEmpty()) listOf() else listOf(Message.Part(message.text.toByteArray(), TEXT_PLAIN))
        val parts = text + message.parts
        pdu.writeUintvar(parts.size)
        parts.forEach { part ->
            // text/plain; charset=utf-8 in its short form, any other type as a text string.
            val contentType = if (part.contentType == TEXT_PLAIN) {
                byteArrayOf(0x03, 0x83.toByte(), 0x81.toByte(), 0xEA.toByte())
            } else {
                part.contentType.toByteArray() + 0
            }
            pdu.writeUintvar(contentType.size)
            pdu.writeUintvar(part.media.size)
            pdu.write(contentType)
            pdu.write(part.media)
        }
        return pdu.toByteArray()
    }

    private fun ByteArrayOutputStream.writeText(text: String) {
        write(text.toByteArray())
        write(0)
    }

    // A uintvar: 7 bits a byte, most significant first, the high bit set on all but the last.
    private fun ByteArrayOutputStream.writeUintvar(value: Int) {
        var length = 1
        while (length < 5 && value ushr (7 * length) != 0) length++
        for (i in length - 1 downTo 0) {
            val bits = (value ushr (7 * i)) and 0x7F
            write(if (i > 0) bits or 0x80 else bits)
        }
    }

    companion object {
        const val SMS_SENT = "com.klinker.android.send_message.SMS_SENT"
        const val MMS_SENT = "com.klinker.android.send_message.MMS_SENT"
        const val SMS_DELIVERED = "com.klinker.android.send_message.SMS_DELIVERED"
        const val EXTRA_MESSAGE_ID = "reach_message_id"
        const val EXTRA_PARTS_COUNT = "parts_count"
        private const val TEXT_PLAIN = "text/plain"
    }
}
