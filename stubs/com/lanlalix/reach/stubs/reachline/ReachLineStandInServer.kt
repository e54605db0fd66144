// Stand-in for the Reach Line server, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers the paths of library/core/reachline. It checks each request's hash, built from the
// request's fields in the order the callers sign them, keeps what it is sent and answers from that.
// Translation no served package can do: it answers the message marked with the target language.
package com.lanlalix.reach.stubs.reachline

import com.lanlalix.reach.library.core.reachline.HASH_SALT
import com.lanlalix.reach.library.core.reachline.ReachLineServerConstants
import com.lanlalix.reach.library.core.reachline.ReachLineServerController.sha256
import com.lanlalix.reach.library.core.reachline.SERVICE_KEY
import com.lanlalix.reach.library.core.reachline.apiPepper
import io.ktor.http.ContentType
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class ReachLineStandInServer {

    class Subscriber(val id: Long, val source: String, val firstName: String, val lastName: String, val phoneNumber: String)

    class Registration(val id: String, val email: String, val useCode: Boolean, val code: String) {
        @Volatile var isConfirmed = false
    }

    class SentMessage(val token: String, val to: String, val message: String, val attachments: String, val origin: String)

    /** The subscribers the server answers with; a test gives them. */
    val subscribers = CopyOnWriteArrayList<Subscriber>()
    val sentMessages = CopyOnWriteArrayList<SentMessage>()
    val registrations = CopyOnWriteArrayList<Registration>()
    val deviceTokens = ConcurrentHashMap<String, String>()
    val files = ConcurrentHashMap<String, ByteArray>()

    private var engine: ApplicationEngine? = null

    /** The base URL to give ReachLineServerController.serverUrl. */
    var url = ""
        private set

    fun start(): ReachLineStandInServer {
        val port = ServerSocket(0).use { it.localPort }
        engine = embeddedServer(Netty, port = port, host = "127.0.0.1") {
            routing {
                post("/10dlc/api/send") { call.answer { token, body -> send(token, body) } }
                post("/10dlc/api/send/bulk") { call.answer { token, body -> sendBulk(token, body) } }
                post("/10dlc/api/subscribers") { call.answer { token, body -> loadSubscribers(token, body) } }
                post("/10dlc/api/token/update/android") { call.answer { token, body -> updateDeviceToken(token, body) } }
                post("/10dlc/api/registration") { call.answer { _, body -> register(body) } }
                post("/10dlc/api/registration/confirm") { call.answer { _, body -> confirmRegistration(body) } }
                post("/10dlc/api/translate/message") { call.answer { _, body -> translate(body) } }
                post("/10dlc/api/attachments/upload") { call.uploadAttachment() }
            }
        }.start(wait = false)
        url = "http://127.0.0.1:$port"
        return this
    }

    fun stop() {
        engine?.stop(0, 1000)
    }

    private fun send(token: String, body: JSONObject): JSONObject {
        val time = body.getString("time")
        val to = body.getString("to")
        val message = body.getString("message")
        val attachments = body.getJSONArray("attachments").joinStrings()
        val origin = body.getString("origin")
        checkHash(body, "$token$apiPepper$time$to$message$attachments$origin")
        sentMessages.add(SentMessage(token, to, message, attachments, origin))
        return ok().put("id", sentMessages.size)
    }

    private fun sendBulk(token: String, body: JSONObject): JSONObject {
        val items = body.getJSONArray("items").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        val attachments = body.getJSONArray("attachments").joinStrings()
        val origin = body.getString("origin")
        val destinations = items.joinToString("") { it.getString("destination") }
        val messages = items.joinToString("") { it.getString("message") }
        checkHash(body, "$token$apiPepper${body.getString("time")}$destinations$messages$attachments$origin")

        val results = JSONArray()
        items.forEach { item ->
            val destination = item.getString("destination")
            if (destination.isBlank()) {
                results.put(JSONObject().put("state", "ERROR").put("error_message", "The destination is empty."))
            } else {
                sentMessages.add(SentMessage(token, destination, item.getString("message"), attachments, origin))
                results.put(JSONObject().put("state", "SENT"))
            }
        }
        return ok().put("results", results)
    }

    private fun loadSubscribers(token: String, body: JSONObject): JSONObject {
        val lastFormId = body.optionalLong("last_form_id")
        val lastSmsId = body.optionalLong("last_sms_id")
        val limit = body.optionalLong("limit")
        checkHash(body, "$token$apiPepper${body.getString("time")}${lastFormId ?: ""}${lastSmsId ?: ""}${limit ?: ""}")

        val rows = subscribers
            .filter { it.id > ((if (it.source == "form") lastFormId else lastSmsId) ?: 0) }
            .take(limit?.toInt() ?: Int.MAX_VALUE)
            .map {
                JSONObject()
                    .put(ReachLineServerConstants.SUBSCRIBERS_JSON_ID, it.id)
                    .put(ReachLineServerConstants.SUBSCRIBERS_JSON_SOURCE, it.source)
                    .put(ReachLineServerConstants.SUBSCRIBERS_JSON_FIRST_NAME, it.firstName)
                    .put(ReachLineServerConstants.SUBSCRIBERS_JSON_LAST_NAME, it.lastName)
                    .put(ReachLineServerConstants.SUBSCRIBERS_JSON_PHONE_NUMBER, it.phoneNumber)
            }
        return ok().put("subscribers", JSONArray(rows))
    }

    private fun updateDeviceToken(token: String, body: JSONObject): JSONObject {
        val deviceToken = body.getString("device_token")
        checkHash(body, "$token$apiPepper${body.getString("time")}$deviceToken")
        deviceTokens[token] = deviceToken
        return ok()
    }

    private fun register(body: JSONObject): JSONObject {
        val email = body.getString("email")
        checkHash(body, "$apiPepper${body.getString("time")}${body.getString("first_name")}${body.getString("last_name")}$email")
        // The code that would be mailed to the address.
        val registration = Registration("R${registrations.size + 1}", email, body.getBoolean("use_code"), "%06d".format(Random.nextInt(1000000)))
        registrations.add(registration)
        return ok().put("id", registration.id)
    }

    private fun confirmRegistration(body: JSONObject): JSONObject {
        val id = body.getString("id")
        val email = body.getString("email")
        val code = body.getString("code")
        checkHash(body, "$HASH_SALT${body.getString("time")}$id$email$code")
        val registration = registrations.firstOrNull { it.id == id && it.email == email && it.code == code }
            ?: return error(400, "The code is not valid.")
        registration.isConfirmed = true
        return ok().put("id", id)
    }

    private fun translate(body: JSONObject): JSONObject {
        val message = body.getString("message")
        val language = body.getString("language")
        if (body.getString("key") != SERVICE_KEY) return error(403, "The service key is not valid.")
        checkHash(body, "$HASH_SALT${body.getString("time")}$message$language$SERVICE_KEY")
        return ok().put("message", "[$language] $message")
    }

    private suspend fun ApplicationCall.uploadAttachment() {
        var fileName = ""
        var bytes = ByteArray(0)
        receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem) {
                fileName = part.originalFileName ?: ""
                bytes = part.streamProvider().readBytes()
            }
            part.dispose()
        }
        answer { token, _ ->
            val authData = JSONObject(request.headers["Authorization-Data"] ?: "{}")
            // The caller's file hash is taken to be the SHA-256 of the file's bytes.
            checkHash(authData, token + HASH_SALT + authData.getString("time") + fileName + authData.getString("type") + sha256Bytes(bytes))
            val id = "F${files.size + 1}"
            files[id] = bytes
            ok().put("id", id)
        }
    }

    /** Answers the JSON the block makes from the token and the JSON body, or the error it throws. */
    private suspend fun ApplicationCall.answer(block: (token: String, body: JSONObject) -> JSONObject) {
        val reply = try {
            val token = request.headers["Authorization"]?.removePrefix("Basic ") ?: ""
            val text = if (request.headers["Content-Type"]?.startsWith("multipart") == true) "{}" else receiveText()
            block(token, JSONObject(text))
        } catch (ex: Exception) {
            error(400, ex.message ?: "Invalid request.")
        }
        respondText(reply.toString(), ContentType.Application.Json)
    }

    private fun checkHash(body: JSONObject, signed: String) {
        if (body.getString("hash") != sha256(signed)) throw IllegalArgumentException("The hash is not valid.")
    }

    private fun JSONArray.joinStrings() = (0 until length()).joinToString(",") { getString(it) }

    private fun JSONObject.optionalLong(name: String): Long? = if (isNull(name)) null else getLong(name)

    private fun ok() = JSONObject().put("code", 200)

    private fun error(code: Int, message: String) = JSONObject().put("code", code).put("message", message)

    companion object {
        fun sha256Bytes(bytes: ByteArray): String {
            return java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        }
    }
}
