/*
 * Sends one message to a single recipient and returns the server's JSON reply unchanged. The hash
 * covers the token, apiPepper, UTC time, recipient, body, comma-joined attachments and origin, in
 * that order.
 */
package com.lanlalix.reach.library.core.reachline

import com.lanlalix.reach.library.core.helpers.TimeHelper
import org.json.JSONArray
import org.json.JSONObject

suspend fun sendMessage(
    attachments: List<String>,
    token: String,
    to: String,
    body: String,
    origin: String,
): JSONObject {
    val t        = TimeHelper.getCurrentUTCDateTime()
    val fileHash = if (attachments.isNotEmpty()) attachments.joinToString(",") else ""
    val hash     = ReachLineServerController.sha256("$token$apiPepper$t$to$body$fileHash$origin")
    return ReachLineServerController.postJson("10dlc/api/send", ReachLineServerController.jsonOf(
        "hash"        to hash,
        "origin"      to origin,
        "time"        to t,
        "to"          to to,
        "message"     to body,
        "attachments" to JSONArray(attachments),
    ), token)
}
