/*
 * Sets up a Ktor server that reads and writes JSON and routes the message and settings URLs to
 * their handlers, and holds the shared authorisation and error handling those handlers use.
 * Protected handlers call authClient first; it throws InvalidRequestException on any failed check.
 * The phone-lines and status handlers catch exceptions and answer with an Error result instead of
 * failing the call. Anything needing a Context goes through requireServiceContext, which works
 * only while HttpService.service is set.
 */
package com.lanlalix.reach.extension.core.api

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lanlalix.reach.extension.HttpService
import com.lanlalix.reach.extension.R
import com.lanlalix.reach.extension.core.settings.SettingsProvider
import com.lanlalix.reach.library.core.exceptions.InvalidRequestException
import com.lanlalix.reach.library.core.exceptions.InvalidServiceException
import com.lanlalix.reach.library.core.helpers.PhoneLineCarrierHelper
import com.lanlalix.reach.library.core.service.ReachServiceConstants
import com.lanlalix.reach.library.core.service.enums.ApiResultCodes
import com.lanlalix.reach.library.core.service.models.ApiResult
import com.lanlalix.reach.library.core.service.models.PhoneLinesResult
import io.ktor.http.Headers
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json

fun Application.httpServer() {
    install(ContentNegotiation) {
        // Request bodies with fields the models lack still decode, and lenient parsing accepts
        // loosely formatted JSON.
        json(Json {
            isLenient = true
            ignoreUnknownKeys = true
        })
    }

    routing {
        post(ReachServiceConstants.UrlMessagesCreate) { postQueueMessageRoute() }

        get(ReachServiceConstants.UrlMessagesStatus) { getQueueMessageRoute() }

        get("/api/settings/status//") { urlSettingsStatusAltRoute() }
        get(ReachServiceConstants.UrlSettingsStatus) { urlSettingsStatusRoute() }

        get("/api/settings/phone-lines//") { urlSettingsPhoneLinesAltRoute() }
        get(ReachServiceConstants.UrlSettingsPhoneLines) { urlSettingsPhoneLinesRoute() }

        get(ReachServiceConstants.UrlSettingsSelfCheck) { processUrlSettingsSelfCheck(this.call) }
    }
}

/**
 * On any failure, rejected authorisation included, it still responds with a PhoneLinesResult:
 * Error, the exception message (empty if null) and an empty list. This path skips Crashlytics,
 * unlike processException.
 */
suspend fun processUrlSettingsPhoneLines(call: ApplicationCall) {
    try {
        authClient(call.request.headers)
        val context = requireServiceContext()

        val apiResult = PhoneLinesResult(
            ApiResultCodes.Ok,
            "",
            PhoneLineCarrierHelper.getPhoneLines(context)
        )
        call.respond(apiResult)
    } catch (e: Exception) {
        val apiResult = PhoneLinesResult(
            ApiResultCodes.Error,
            e.message ?: "",
            listOf()
        )
        call.respond(apiResult)
    }
}

fun requireServiceContext(): Context {
    return HttpService.service?.context ?: throw InvalidServiceException()
}

// Answers Ok without the client's token while the service runs: ReachServiceProvider.isOnline
// asks it before any token is set.
suspend fun processUrlSettingsSelfCheck(call: ApplicationCall) {
    // Self-checks also count as activity, so polling keeps the service's last-activity time
    // current.
    updateActivity()
    call.respond(ApiResult(ApiResultCodes.Ok, ""))
}

suspend fun processUrlSettingsStatus(call: ApplicationCall) {
    try {
        authClient(call.request.headers)
        val apiResult = ApiResult(ApiResultCodes.Ok, "")
        call.respond(apiResult)
    } catch (e: Exception) {
        val apiResult = processException(e)
        call.respond(apiResult)
    }
}

// The route files' form of authClient(headers).
@Throws(InvalidRequestException::class)
@JvmName("authClientOfHeaders")
internal suspend fun Headers.authClient() = authClient(this)

/**
 * Activity is recorded before any check, so rejected requests count too. The license check runs
 * before the token checks, so a client meets the localized license message before "Not
 * authorised.".
 */
@Throws(InvalidRequestException::class)
private suspend fun authClient(headers: Headers) {
    updateActivity()

    if (!SettingsProvider().isLicenseMessageShown()) {
        throw InvalidRequestException(
            requireServiceContext().getString(R.string.http_server_license_is_not_accepted)
        )
    }

    // Both a missing header and a blank value are rejected; headers[] returns only the first value
    // if several are sent.
    if (!headers.contains(ReachServiceConstants.HeaderApiToken)) {
        throwNotAuthorised()
    }

    val token = headers[ReachServiceConstants.HeaderApiToken]
    if (token.isNullOrBlank()) {
        throwNotAuthorised()
    }

    val savedToken = SettingsProvider().getApiToken()
    if (savedToken.isBlank()) {
        // No token authorised on the main screen yet: no client is let in
        throwNotAuthorised()
    }

    // The comparison is exact and case-sensitive: "Abc" does not match "abc".
    if (token != savedToken) {
        throwNotAuthorised()
    }
}

/**
 * Does nothing while no service is running.
 */
fun updateActivity() {
    HttpService.service?.updateLastActivity()
}

@Throws(InvalidRequestException::class)
private fun throwNotAuthorised() {
    throw InvalidRequestException("Not authorised.")
}

/**
 * Uses the localized no-information text only when the exception has no message.
 */
internal fun processException(ex: Exception): ApiResult {
    FirebaseCrashlytics.getInstance().recordException(ex)
    return ApiResult(
        ApiResultCodes.Error,
        ex.message ?: requireServiceContext().getString(R.string.http_server_no_information)
    )
}
