/*
 * Fetches a batch of subscribers from the Reach Line server after signing the request with SHA-256
 * over the token, apiPepper, the UTC time and the paging arguments; any exception yields an empty
 * array.
 */
package com.lanlalix.reach.library.core.reachline

import com.lanlalix.reach.library.core.helpers.TimeHelper
import org.json.JSONArray
import org.json.JSONObject

// Shared secret mixed into every request hash.
internal const val apiPepper = "API_HASH_SALT_PLACEHOLDER"

suspend fun loadSubscribers(
    token: String,
    lastFormId: Long?,
    lastSmsId: Long?,
    limit: Int?,
): JSONArray {
    return try {
        val t    = TimeHelper.getCurrentUTCDateTime()
        // Null arguments add nothing to the hash but are sent as JSON null; for example,
        // lastFormId = null with limit = 50 hashes token, pepper, time, "", the sms id and "50".
        val hash = ReachLineServerController.sha256("$token$apiPepper$t${lastFormId.emptyIfNull()}${lastSmsId.emptyIfNull()}${limit.emptyIfNull()}")
        val resp = ReachLineServerController.postJson("10dlc/api/subscribers", JSONObject().apply {
            put("hash", hash)
            put("time", t)
            put("last_form_id", lastFormId ?: JSONObject.NULL)
            put("last_sms_id", lastSmsId ?: JSONObject.NULL)
            put("limit", limit ?: JSONObject.NULL)
        }, token)
        // A reply with no "subscribers" array also gives an empty array, the same as a failed
        // call.
        resp.optJSONArray("subscribers") ?: JSONArray()
    } catch (_: Exception) { JSONArray() }
}

private fun Any?.emptyIfNull() = this?.toString() ?: ""
