/*
 * Sends one text message through the klinker send_message `Transaction`, as SMS or MMS.
 * `sendTextMessage` first builds a `Settings` object and, where the platform and permissions
 * allow, points it at a SIM subscription. It then parses the recipients, builds a `Message`, and
 * decodes Base64 attachments into it. Multiple recipients or any attachment switch `forceMms` on,
 * and the MMS-only message options are applied before `sendNewMessage` runs. Failures are reported
 * as `TextMessageAutomationException`, except SIM lookup errors, which are only recorded.
 */
package com.lanlalix.reach.library.core.helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.telephony.SubscriptionManager
import android.util.Base64
import androidx.core.app.ActivityCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Settings
import com.klinker.android.send_message.Transaction
import com.lanlalix.reach.library.core.exceptions.TextMessageAutomationException

/**
 * Stateless singleton, so calls share nothing between them except what `Context` and the sending
 * library hold.
 */
object SmsHelper {
    /**
     * An attachment whose type equals none of the GIF, 3GPP or MP4 constants takes the bitmap
     * path. JPEG is also the type assumed when no type is given for an index.
     */
    const val MIME_TYPE_IMAGE_JPEG = "image/jpeg"
    const val MIME_TYPE_IMAGE_GIF = "image/gif"
    const val MIME_TYPE_VIDEO_3GPP = "video/3gpp"
    const val MIME_TYPE_VIDEO_MP4 = "video/mp4"

    /**
     * `phoneLine` is a 1-based SIM slot number, and 0 means use `defaultPhoneLine`. `attachments`
     * holds Base64 strings that pair by index with `attachmentMimeTypes`.
     */
    @Suppress("DEPRECATION", "MissingPermission")
    @Throws(TextMessageAutomationException::class)
    fun sendTextMessage(
        context: Context,
        messageId: Long,
        text: String,
        attachments: List<String>,
        attachmentMimeTypes: List<String>,
        destination: String,
        phoneLine: Int,
        defaultPhoneLine: Int,
        forceSendAsMms: Boolean,
    ) {
        // With `sendLongAsMms` off, long text is not turned into MMS on length alone. `forceMms`
        // starts from the caller's flag and can only be switched on further down.
        val sendSmsSettings = Settings().apply {
            useSystemSending = true
            sendLongAsMms = false
            deliveryReports = false
            forceMms = forceSendAsMms
        }
        // Set SIM(phone line) if detected.
        try {
            // Slot lookup needs API 22 and READ_PHONE_STATE. If either is missing, or the lookup
            // throws, no `subscriptionId` is set and sending still goes ahead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // For example, phoneLine 2 gives index 1. phoneLine 0 with defaultPhoneLine 1
                    // gives index 0. If both are 0, the index is -1 and the SIM lookup is skipped.
                    val index = (phoneLine.takeIf { it != 0 } ?: defaultPhoneLine) - 1
                    if (index >= 0) {
                        val subscriptionManager =
                            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
                        val subscriptionInfo =
                            subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(index)
                        // The lookup returns null for a slot with no active subscription, which
                        // leaves the settings unchanged.
                        if (subscriptionInfo != null) {
                            sendSmsSettings.subscriptionId = subscriptionInfo.subscriptionId
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Simply ignore and log exception.
            FirebaseCrashlytics.getInstance().recordException(ex)
        }

        val transaction = Transaction(context, sendSmsSettings)
        // Recipients must be parsed before the multi-recipient check below, which depends on their
        // count.
        val to = getPhoneNumbers(destination)
        val message = Message(text, to)
        // MMS is required for sending messages to multiple recipients.
        if (to.size > 1) {
            sendSmsSettings.forceMms = true
        }

        // Attach files.
        if (attachments.isNotEmpty()) {
            // Bad Base64, an undecodable image or any other failure in this block becomes the same
            // `TextMessageAutomationException`. The original exception is only printed, not
            // attached as the cause.
            try {
                val images = mutableListOf<Bitmap>()
                attachments.forEachIndexed { index, attachment ->
                    val mime =
                        if (attachmentMimeTypes.size <= index) MIME_TYPE_IMAGE_JPEG else attachmentMimeTypes[index]
                    val media = Base64.decode(attachment, Base64.DEFAULT)

                    // Type matching is exact string equality, so a differently cased type such as
                    // "IMAGE/GIF" falls through to the bitmap branch.
                    if (mime == MIME_TYPE_VIDEO_3GPP) {
                        // Video attachment.
                        message.addVideo(media)
                    } else if (mime == MIME_TYPE_IMAGE_GIF) {
                        // GIF attachment.
                        message.addMedia(media, MIME_TYPE_IMAGE_GIF)
                    } else if (mime == MIME_TYPE_VIDEO_MP4) {
                        // Other video attachment.
                        message.addMedia(media, MIME_TYPE_VIDEO_MP4)
                    } else {
                        // Picture attachment.
                        val bitmap = BitmapFactory.decodeByteArray(media, 0, media.count())
                        // `decodeByteArray` returns null for data it cannot decode, so `!!` throws
                        // here and the catch below turns that into the unsupported-attachment
                        // error.
                        images.add(bitmap!!)
                    }
                }

                // All bitmaps are handed over in one call after the loop, rather than one at a
                // time like videos and GIFs.
                if (images.isNotEmpty()) {
                    message.setImages(images.toTypedArray())
                }

                // MMS is required for sending attachments.
                sendSmsSettings.forceMms = true
            } catch (ex: Exception) {
                println("process:" + ex.message)
                throw TextMessageAutomationException("Attachment is not supported.")
            }
        }

        // Discover that it's an MMS
        if (sendSmsSettings.forceMms) {
            // Disable the option to save a copy of the message.
            message.setSave(false)
            // Update the identifier of the saved MMS copy.
            message.setMessageUri(Uri.parse("content://mms-sms/conversations/"))
        }

        // A `SecurityException` is handled specially. Any other exception from sending propagates
        // to the caller unchanged.
        try {
            // Send message.
            transaction.sendNewMessage(messageId, message, 0L)
        } catch (ex: SecurityException) {
            // The permission hint is given only when the exception message is exactly
            // "getGroupIdLevel1" and READ_PHONE_STATE is not granted. Every other
            // `SecurityException` is rethrown as it is.
            if (ex.message == "getGroupIdLevel1" && ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                throw TextMessageAutomationException("Unable to send message: READ_PHONE_STATE permission is required to send text messages, please open Reach Extension app and enable 2-lines support.")
            } else {
                throw ex
            }
        }
    }

    /**
     * Read one or several comma-separated phones.
     * @return Array of non-empty phones.
     */
    private fun getPhoneNumbers(destination: String): Array<String> {
        // For example, "a, ,b" splits into "a", " " and "b". After trimming and
        // `PhoneHelper.removePhoneSymbols`, any entry left empty is dropped, so an all-blank
        // destination yields an empty array.
        return destination.split(",")
            .map { PhoneHelper.removePhoneSymbols(it.trim()) }
            .filter { it.isNotEmpty() }
            .toTypedArray()
    }
}
