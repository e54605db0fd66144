package com.lanlalix.reach.library.core.reachline

import com.lanlalix.reach.library.core.ReachConstants
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The HTTP calls to the Reach Line server, shared by the functions of this package.
 */
object ReachLineServerController {

    /**
     * The server's base URL; a run or a test points it at a server on this machine.
     */
    @Volatile var serverUrl: String = ReachConstants.REACH_SERVER_URL

    val client = OkHttpClient()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    data class BulkMessageItem(val destination: String, val message: String)

    enum class BulkMessageState { SENT, ERROR, UNKNOWN }

    data class BulkMessageResult(val state: BulkMessageState, val errorMessage: String = "")

    /**
     * Lower-case hex SHA-256 of the UTF-8 text, the form every request is signed with.
     */
    fun sha256(text: String): String {
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun jsonOf(vararg pairs: Pair<String, Any?>): JSONObject {
        return JSONObject().apply { pairs.forEach { (name, value) -> put(name, value ?: JSONObject.NULL) } }
    }

    fun createUrl(path: String): String {
        return serverUrl.trimEnd('/') + "/" + path
    }

    /**
     * POSTs the JSON, signed in with the token as uploadAttachment is, and returns the reply's JSON.
     * With throwOnError, a failed HTTP status or a reply whose code is not 200 throws an
     * IOException with the reply's message; without it the reply comes back as it is.
     */
    suspend fun postJson(
        path: String,
        json: JSONObject,
        token: String? = null,
        throwOnError: Boolean = true
    ): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(createUrl(path))
            .post(json.toString().toRequestBody(jsonMediaType))
            .apply { if (!token.isNullOrEmpty()) header("Authorization", "Basic $token") }
            .build()

        client.newCall(request).execute().use { response ->
            val reply = response.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
            if (throwOnError && (!response.isSuccessful || reply.optLong("code") != 200L)) {
                throw IOException(reply.optString("message"))
            }
            reply
        }
    }
}
