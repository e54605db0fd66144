/*
 * Sends many messages in one request and maps the reply to one BulkMessageResult per input item,
 * in input order. A non-200 code or a result count that differs from the item count marks every
 * item as ERROR.
 */
package com.lanlalix.reach.library.core.reachline

import com.lanlalix.reach.library.core.helpers.TimeHelper
import com.lanlalix.reach.library.core.reachline.ReachLineServerController.BulkMessageItem
import com.lanlalix.reach.library.core.reachline.ReachLineServerController.BulkMessageResult
import com.lanlalix.reach.library.core.reachline.ReachLineServerController.BulkMessageState
import org.json.JSONArray
import org.json.JSONObject

suspend fun sendBulkMessages(
    items: List<BulkMessageItem>,
    attachments: List<String>,
    token: String,
    origin: String,
): List<BulkMessageResult> {
    // An empty list returns at once and never contacts the server.
    if (items.isEmpty()) return emptyList()
    val t            = TimeHelper.getCurrentUTCDateTime()
    val fileHash     = if (attachments.isNotEmpty()) attachments.joinToString(",") else ""
    // Destinations and messages are joined with no separator, so "+1555" and "+1666" hash as
    // "+1555+1666".
    val destinations = items.joinToString("") { it.destination }
    val messages     = items.joinToString("") { it.message }
    val hash         = ReachLineServerController.sha256("$token$apiPepper$t$destinations$messages$fileHash$origin")
    val itemsJson    = JSONArray().also { arr ->
        items.forEach { arr.put(JSONObject().also { o -> o.put("message", it.message); o.put("destination", it.destination) }) }
    }
    val body = JSONObject().also {
        it.put("hash", hash); it.put("origin", origin); it.put("time", t)
        it.put("items", itemsJson); it.put("attachments", JSONArray(attachments))
    }
    // With throwOnError = false the reply's "code" is checked here, and a missing code reads as 0,
    // which counts as failure.
    val data = ReachLineServerController.postJson("10dlc/api/send/bulk", body, token, throwOnError = false)
    if (data.optLong("code") != 200L) {
        val msg = data.optString("message").ifBlank { "Reach Line server communication error." }
        return items.map { BulkMessageResult(BulkMessageState.ERROR, msg) }
    }
    val results = data.optJSONArray("results")
    // Results are paired with items by position, so a length mismatch would misalign them.
    if (results == null || results.length() != items.size) {
        return items.map { BulkMessageResult(BulkMessageState.ERROR, "Reach Line server communication error.") }
    }
    return (0 until results.length()).map { i ->
        val r = results.optJSONObject(i) ?: return@map BulkMessageResult(BulkMessageState.ERROR, "Reach Line server communication error.")
        // Any other state, including a missing one, maps to UNKNOWN.
        when (r.optString("state")) {
            "SENT"  -> BulkMessageResult(BulkMessageState.SENT)
            "ERROR" -> BulkMessageResult(BulkMessageState.ERROR, r.optString("error_message").ifBlank { "Unknown Error" })
            else    -> BulkMessageResult(BulkMessageState.UNKNOWN)
        }
    }
}
