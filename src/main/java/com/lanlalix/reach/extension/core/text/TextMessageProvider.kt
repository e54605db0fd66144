/*
 * Sends one service queue message as a text message through SmsHelper. It first checks SEND_SMS
 * permission, then prunes outdated queue rows, then inserts a QueueMessage row holding the service
 * message id. The new row's ID goes to SmsHelper together with the message's text, attachments,
 * destination, phone line options and forceMms flag. Any exception from sending is reported to
 * Crashlytics and rethrown to the caller.
 */
package com.lanlalix.reach.extension.core.text

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lanlalix.reach.extension.R
import com.lanlalix.reach.extension.core.database.ReachDatabase
import com.lanlalix.reach.extension.core.database.models.QueueMessage
import com.lanlalix.reach.library.core.exceptions.TextMessageAutomationException
import com.lanlalix.reach.library.core.helpers.SmsHelper
import com.lanlalix.reach.library.core.service.models.ServiceQueueMessage

/**
 * Sends queued text messages through [SmsHelper].
 */
class TextMessageProvider
{
	companion object
	{
		// The class holds no fields, so one shared instance serves every caller.
		val instance = TextMessageProvider()
	}

	suspend fun sendTextMessage(context: Context, message: ServiceQueueMessage)
	{
		// The check runs before any database work, so a denied permission changes no queue rows.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
		{
			val errorMessage = context.getString(R.string.text_message_provider_permission_send_sms_is_not_granted)
			throw TextMessageAutomationException(errorMessage)
		}

		// Delete outdated queue messages.
		val database = ReachDatabase.getInstance()
		database.queueMessageDao().deleteOutdated()

		// Store a new queue message; its row ID is passed on to the SMS helper.
		val messageId = database.queueMessageDao().insert(QueueMessage.create(message.id))

		try
		{
			SmsHelper.sendTextMessage(
				context,
				messageId,
				message.text,
				message.attachments,
				message.attachmentMimeTypes,
				message.destination,
				message.phoneLine,
				message.defaultPhoneLine,
				message.forceMms
			)
		}
		catch (exception: Exception)
		{
			// The same exception is rethrown after reporting, so callers still see the failure.
			FirebaseCrashlytics.getInstance().recordException(exception)
			throw exception
		}
	}
}
