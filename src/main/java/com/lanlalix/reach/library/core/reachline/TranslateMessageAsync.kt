package com.lanlalix.reach.library.core.reachline

import com.lanlalix.reach.library.core.ReachConstants
import com.lanlalix.reach.library.core.helpers.TimeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Salt prepended to the signed request data.
internal const val HASH_SALT = "HASH_SALT_PLACEHOLDER"

// Service key sent with translation requests.
internal const val SERVICE_KEY = "SERVICE_KEY_PLACEHOLDER"

/**
 * Translates a message into the given language. Returns the message unchanged when no language is set or it is "off".
 */
internal suspend fun translateMessageAsync(message: String, language: String): String = withContext(Dispatchers.IO) {
    // An empty message returns at once, with no server call.
    if (message.isEmpty()) return@withContext ""
    if (language.isEmpty() || language == ReachConstants.TRANSLATE_OFF) return@withContext message
    val dateTime = TimeHelper.getCurrentUTCDateTime()
    // The server rebuilds this salt, time, message, language, key string, so changing the order
    // breaks the signature.
    val hash = ReachLineServerController.sha256(HASH_SALT + dateTime + message + language + SERVICE_KEY)

    val json = ReachLineServerController.jsonOf(
        "hash" to hash,
        "time" to dateTime,
        "message" to message,
        "language" to language,
        "key" to SERVICE_KEY
    )
    val response = ReachLineServerController.postJson("10dlc/api/translate/message", json)
    // optString gives an empty string if the reply lacks a message field.
    response.optString("message")
}
