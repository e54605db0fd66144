package com.lanlalix.reach.library.core.reachline

import com.lanlalix.reach.library.core.helpers.TimeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Verifies the registration email and code.
 * @param id the registration id
 * @param email the email address of the user
 * @param code the code contained in the email
 */
internal suspend fun verifyRegistrationEmail(id: String, email: String, code: String): JSONObject = withContext(Dispatchers.IO) {
    val dateTime = TimeHelper.getCurrentUTCDateTime()
    // Signed order is salt, time, id, email, code. The JSON must carry these exact values, or the
    // server's check fails.
    val hash = ReachLineServerController.sha256(HASH_SALT + dateTime + id + email + code)

    val json = ReachLineServerController.jsonOf(
        "hash" to hash,
        "time" to dateTime,
        "id" to id,
        "email" to email,
        "code" to code
    )

    // The parsed reply goes back unchanged for the caller to inspect.
    ReachLineServerController.postJson("10dlc/api/registration/confirm", json)
}
