/*
 * Submits a registration before any account token exists, so the hash leaves out a token and none
 * is passed to postJson. It returns the reply's "id" as text, or an empty string.
 */
package com.lanlalix.reach.library.core.reachline

import com.lanlalix.reach.library.core.helpers.TimeHelper

suspend fun submitRegistrationRequest(
    firstName: String,
    lastName: String,
    email: String,
    useCode: Boolean,
): String {
    val t    = TimeHelper.getCurrentUTCDateTime()
    val hash = ReachLineServerController.sha256("$apiPepper$t$firstName$lastName$email")
    val body = ReachLineServerController.jsonOf("hash" to hash, "time" to t, "first_name" to firstName, "last_name" to lastName, "email" to email, "use_code" to useCode)
    return ReachLineServerController.postJson("10dlc/api/registration", body).opt("id")?.toString() ?: ""
}
