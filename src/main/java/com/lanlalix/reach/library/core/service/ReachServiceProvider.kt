/*
 * Sends and queries text messages and settings on a remote service over HTTPS, using an SSL
 * context, trust manager and API token supplied at construction. The companion holds one shared
 * instance: initSsl builds it from ReachServiceSslSettings, and getInstance fails until that has
 * happened. Each public call builds a fresh Ktor OkHttp client through createClient, sends a JSON
 * request and closes the client when done. Most responses pass through getResult, which turns a
 * non-success HTTP status or an Error result code into ServiceConnectionException. Message sending
 * retries on other failures and records each one in Crashlytics.
 */
package com.lanlalix.reach.library.core.service

import android.content.Context

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lanlalix.reach.library.core.exceptions.InvalidServiceException
import com.lanlalix.reach.library.core.exceptions.SendMessageException
import com.lanlalix.reach.library.core.exceptions.ServiceConnectionException
import com.lanlalix.reach.library.core.helpers.VersionHelper
import com.lanlalix.reach.library.core.service.enums.ApiResultCodes
import com.lanlalix.reach.library.core.service.models.ApiResult
import com.lanlalix.reach.library.core.service.models.PhoneLinesResult
import com.lanlalix.reach.library.core.service.models.ServiceQueueMessage

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json

/**
 * Every client built by createClient shares these three values, so they fix TLS trust and
 * authentication for all calls.
 */
class ReachServiceProvider(
    private val sslContext: SSLContext,
    private val trustManager: X509TrustManager,
    private val token: String
) {

    /**
     * Defaults are 120000 ms per request and 45000 ms to connect. isOnline passes 500, which
     * shortens only the request timeout and leaves the connect timeout at 45000 ms.
     */
    private fun createClient(requestTimeout: Long = 120000, connectTimeout: Long = 45000): HttpClient {

        return HttpClient(OkHttp) {
            install(HttpTimeout) {
                requestTimeoutMillis = requestTimeout
                connectTimeoutMillis = connectTimeout
            }

            install(ContentNegotiation) {
                // Lenient parsing lets ApiResult and PhoneLinesResult decode from JSON that does
                // not follow strict syntax, such as unquoted strings.
                json(Json {
                    isLenient = true
                })
            }

            engine {
                config {
                    // TLS handshakes use the given context's socket factory and trust manager
                    // instead of the platform defaults.
                    sslSocketFactory(sslContext.socketFactory, trustManager)
                }
            }

            //region default request
            defaultRequest {
                // Every request from this client carries the token header, so no send or query
                // method sets it itself.
                header(ReachServiceConstants.HeaderApiToken, token)
            }
            //endregion
        }
    }

    //region send methods
    suspend fun sendTextMessage(
        id: Long,
        message: String,
        destination: String,
        phoneLine: Int,
        defaultPhoneLine: Int,
        attachments: List<String>,
        attachmentMimeTypes: List<String>,
        forceMms: Boolean,
    ) = sendTextMessageInternal(
        id = id,
        message = message,
        destination = destination,
        phoneLine = phoneLine,
        defaultPhoneLine = defaultPhoneLine,
        attachments = attachments,
        attachmentMimeTypes = attachmentMimeTypes,
        forceMms = forceMms,
        tries = 3
    )

    /**
     * The public wrapper starts tries at 3. Calls with tries 3, 2, 1 and 0 give up to four
     * attempts, one second apart, before the final failure is thrown.
     */
    private suspend fun sendTextMessageInternal(
        id: Long,
        message: String,
        destination: String,
        phoneLine: Int,
        defaultPhoneLine: Int,
        attachments: List<String>,
        attachmentMimeTypes: List<String>,
        forceMms: Boolean,
        tries: Int
    //throws SendMessageException once retries run out; ServiceConnectionException is rethrown as is
    ) {
        try {
            createClient().use {
                val response = it.post(ReachServiceConstants.WholeHost + ReachServiceConstants.UrlMessagesCreate) {
                    contentType(ContentType.Application.Json)
                    setBody(
                        ServiceQueueMessage(
                            id = id,
                            text = message,
                            destination = destination,
                            phoneLine = phoneLine,
                            defaultPhoneLine = defaultPhoneLine,
                            attachments = attachments,
                            attachmentMimeTypes = attachmentMimeTypes,
                            forceMms = forceMms
                        )
                    )
                }
                // The ApiResult is discarded, so a successful send returns Unit. A bad status or
                // an Error code throws ServiceConnectionException, which the next catch lets
                // through.
                getResult(response = response)
            }
        } catch (e: ServiceConnectionException) {
            // Caught first so that HTTP status and service-reported errors reach the caller at
            // once. Only other exceptions, such as timeouts or decoding failures, lead to a retry.
            throw e
        } catch (e: Exception) {
            // Each failed attempt is recorded, so one send can record up to four exceptions.
            FirebaseCrashlytics.getInstance().recordException(e)
            if (tries > 0) {
                delay(1000)
                sendTextMessageInternal(
                    id,
                    message,
                    destination,
                    phoneLine,
                    defaultPhoneLine,
                    attachments,
                    attachmentMimeTypes,
                    forceMms,
                    tries - 1
                )
            } else {
                // Only the last exception's message is kept. A null message becomes a fixed
                // fallback text.
                throw SendMessageException(e.message ?: "unknown exception")
            }
        }
    }
//endregion

    @Throws(ServiceConnectionException::class)
    suspend fun getMessageState(id: Long): ApiResult {
        // The id is appended directly to the status path. throwException is false, so an Error
        // code comes back in the ApiResult, while a non-success HTTP status still throws.
        createClient().use { client ->
            val response = client.get("${ReachServiceConstants.WholeHost}${ReachServiceConstants.UrlMessagesStatusWithoutParam}$id") {
                contentType(ContentType.Application.Json)
            }
            return getResult(response = response, throwException = false)
        }
    }

    @Throws(ServiceConnectionException::class)
    suspend fun getSettingsStatus(context: Context): ApiResult {
        // extension version 1.0.4 expects the trailing slash
        val endpoint = if (VersionHelper.getExtensionVersion(context) == "1.0.4") {
            ReachServiceConstants.UrlSettingsStatusWithSlash
        } else {
            ReachServiceConstants.UrlSettingsStatus
        }

        // getResult uses its default here, so an Error result code throws with the service's
        // message.
        createClient().use { client ->
            val response = client.get(ReachServiceConstants.WholeHost + endpoint) {
                contentType(ContentType.Application.Json)
            }
            return getResult(response = response)
        }
    }

    @Throws(ServiceConnectionException::class)
    suspend fun getSettingsPhoneLines(context: Context): PhoneLinesResult {
        // extension version 1.0.4 expects the trailing slash
        val endpoint = if (VersionHelper.getExtensionVersion(context) == "1.0.4") {
            ReachServiceConstants.UrlSettingsPhoneLinesWithSlash
        } else {
            ReachServiceConstants.UrlSettingsPhoneLines
        }

        createClient().use { client ->
            val response = client.get(ReachServiceConstants.WholeHost + endpoint) {
                contentType(ContentType.Application.Json)
            }
            // This repeats getResult's checks but decodes into PhoneLinesResult, because getResult
            // only decodes ApiResult.
            val result = if (!response.status.isSuccess()) {
                throw ServiceConnectionException()
            } else {
                response.body<PhoneLinesResult>()
            }

            if (result.code == ApiResultCodes.Error) {
                throw ServiceConnectionException(result.message)
            }

            return result
        }
    }

    /**
     * Never throws. Every failure, including timeouts and connection errors, maps to false.
     */
    suspend fun isOnline(): Boolean {
        return try {
            createClient(500).use { client ->
                val response = client.get(ReachServiceConstants.WholeHost + ReachServiceConstants.UrlSettingsSelfCheck) {
                    contentType(ContentType.Application.Json)
                }

                val result = if (!response.status.isSuccess()) {
                    // This returns from isOnline itself, not just from the lambda, because use is
                    // inline. Its finally block still closes the client.
                    return false
                } else {
                    response.body<ApiResult>()
                }

                // Any code other than Error counts as online.
                result.code != ApiResultCodes.Error
            }
        } catch (e: Exception) {
            false
        }
    }

    @Throws(ServiceConnectionException::class)
    private suspend fun getResult(
        response: HttpResponse,
        throwException: Boolean = true,
    ): ApiResult {

        // The status is checked before decoding, so a failed response body is never parsed as
        // ApiResult.
        if (!response.status.isSuccess()) {
            throw ServiceConnectionException()
        }

        val result = response.body<ApiResult>()
        if (result.code == ApiResultCodes.Error && throwException) {
            throw ServiceConnectionException(result.message)
        }

        return result
    }

    companion object {
        const val NOT_AUTHORISED = "Not authorised"

        /**
         * There is one instance for the whole process. It stays null until initSsl runs, and each
         * later initSsl call replaces it.
         */
        private var instance: ReachServiceProvider? = null

        /**
         * If this is called again with a new token, references already taken from getInstance keep
         * the old token and SSL settings.
         */
        fun initSsl(context: Context, token: String) {
            val sslContext = ReachServiceSslSettings.getSslContext(context)
            val trustManager = ReachServiceSslSettings.getTrustManager(context)
            instance = ReachServiceProvider(sslContext, trustManager, token)
        }

        /**
         * Throws InvalidServiceException until initSsl has run at least once.
         */
        fun getInstance(): ReachServiceProvider {
            if (instance == null) {
                throw InvalidServiceException()
            }
            return instance!!
        }
    }
}
