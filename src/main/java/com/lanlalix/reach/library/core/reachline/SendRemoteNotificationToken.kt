/*
 * Uploads this device's push token unless it is blank; runCatching discards any exception and the
 * reply is ignored, so the call is best-effort.
 */
package com.lanlalix.reach.library.core.reachline

import com.lanlalix.reach.library.core.helpers.TimeHelper

suspend fun sendRemoteNotificationToken(deviceToken: String, token: String) {
    if (deviceToken.isBlank()) return
    val t    = TimeHelper.getCurrentUTCDateTime()
    val hash = ReachLineServerController.sha256("$token$apiPepper$t$deviceToken")
    val body = ReachLineServerController.jsonOf("hash" to hash, "time" to t, "device_token" to deviceToken)
    runCatching { ReachLineServerController.postJson("10dlc/api/token/update/android", body, token, throwOnError = false) }
}
