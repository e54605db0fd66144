package com.lanlalix.reach.library

import com.lanlalix.reach.library.core.reachline.ReachLineServerController
import com.lanlalix.reach.library.core.reachline.ReachLineServerController.BulkMessageItem
import com.lanlalix.reach.library.core.reachline.ReachLineServerController.BulkMessageResult
import com.lanlalix.reach.library.core.reachline.ReachLineServerController.BulkMessageState
import com.lanlalix.reach.library.core.reachline.loadSubscribers
import com.lanlalix.reach.library.core.reachline.sendBulkMessages
import com.lanlalix.reach.library.core.reachline.sendMessage
import com.lanlalix.reach.library.core.reachline.sendRemoteNotificationToken
import com.lanlalix.reach.library.core.reachline.submitRegistrationRequest
import com.lanlalix.reach.library.core.reachline.translateMessageAsync
import com.lanlalix.reach.library.core.reachline.uploadAttachment
import com.lanlalix.reach.library.core.reachline.verifyRegistrationEmail
import com.lanlalix.reach.stubs.reachline.ReachLineStandInServer
import com.lanlalix.reach.stubs.reachline.ReachLineStandInServer.Subscriber
import io.ktor.server.application.call
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Reach Line calls against the stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class ReachLineTest {
    private val server = ReachLineStandInServer().start()
    /**
     * Binding port 0 and closing the socket at once leaves a port that was just free and has
     * nothing listening on it, so calls to this URL fail to connect.
     */
    private val unreachable = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @Before
    fun setUp() {
        // serverUrl is shared state that tests overwrite, so it has to be reset here before each
        // test, not once for the class.
        ReachLineServerController.serverUrl = server.url
    }

    @After
    fun tearDown() = server.stop()

    /** Points the calls at a server that answers every request with the reply. */
    private fun <T> withReply(reply: String, block: suspend () -> T): T {
        // The same free-port trick as above. The server is started without waiting, so it runs in
        // the background while the block runs.
        val port = ServerSocket(0).use { it.localPort }
        val engine = embeddedServer(Netty, port = port, host = "127.0.0.1") {
            // The "{path...}" tailcard matches any path, so every POST endpoint gets the same
            // canned reply.
            routing { post("{path...}") { call.respondText(reply) } }
        }.start(wait = false)
        ReachLineServerController.serverUrl = "http://127.0.0.1:$port"
        try {
            return runBlocking { block() }
        } finally {
            // The server is stopped even if the block throws. serverUrl still points here
            // afterwards, but setUp resets it for the next test.
            engine.stop(0, 1000)
        }
    }

    @Test
    fun sendMessageIsSignedAndKept() = runBlocking {
        val reply = sendMessage(listOf("F1"), "line-token", "+15550100100", "Hello", "app")
        assertEquals(200, reply.getInt("code"))
        val sent = server.sentMessages.single()
        assertEquals(listOf("line-token", "+15550100100", "Hello", "F1", "app"), listOf(sent.token, sent.to, sent.message, sent.attachments, sent.origin))
    }

    @Test
    fun bulkResultsAreMatchedByIndex() {
        // The blank destination " " is sent on to the server, which rejects only that item and
        // sends the others.
        val items = listOf(BulkMessageItem("+15550100101", "One"), BulkMessageItem(" ", "Two"), BulkMessageItem("+15550100103", "Three"))
        val results = runBlocking { sendBulkMessages(items, listOf(), "line-token", "app") }
        assertEquals(
            listOf(BulkMessageResult(BulkMessageState.SENT), BulkMessageResult(BulkMessageState.ERROR, "The destination is empty."), BulkMessageResult(BulkMessageState.SENT)),
            results
        )
        // The server records only the two items it sent, so the results above were matched to
        // items by position.
        assertEquals(listOf("+15550100101", "+15550100103"), server.sentMessages.map { it.to })
        // An empty item list gives an empty result list.
        assertEquals(listOf<BulkMessageResult>(), runBlocking { sendBulkMessages(listOf(), listOf(), "line-token", "app") })
    }

    @Test
    fun bulkErrorsFailEveryItem() {
        val items = listOf(BulkMessageItem("+15550100101", "One"), BulkMessageItem("+15550100102", "Two"))
        val generic = BulkMessageResult(BulkMessageState.ERROR, "Reach Line server communication error.")
        // A non-200 code in the reply gives every item an error carrying the server's message,
        // here 429 with "Quota reached.".
        assertEquals(List(2) { BulkMessageResult(BulkMessageState.ERROR, "Quota reached.") },
            withReply("{\"code\":429,\"message\":\"Quota reached.\"}") { sendBulkMessages(items, listOf(), "t", "app") })
        // A 200 reply with no results array fails each item with the generic communication error.
        assertEquals(List(2) { generic }, withReply("{\"code\":200}") { sendBulkMessages(items, listOf(), "t", "app") })
        // One result for two items is not matched up partly: both items get the generic error.
        assertEquals(List(2) { generic }, withReply("{\"code\":200,\"results\":[{\"state\":\"SENT\"}]}") { sendBulkMessages(items, listOf(), "t", "app") })
        // An unrecognised state such as "QUEUED" becomes UNKNOWN, and an ERROR with no
        // error_message gets "Unknown Error".
        assertEquals(listOf(BulkMessageResult(BulkMessageState.UNKNOWN), BulkMessageResult(BulkMessageState.ERROR, "Unknown Error")),
            withReply("{\"code\":200,\"results\":[{\"state\":\"QUEUED\"},{\"state\":\"ERROR\"}]}") { sendBulkMessages(items, listOf(), "t", "app") })
    }

    @Test
    fun subscribersComeAfterTheLastIdsUpToTheLimitOrNoneOnFailure() = runBlocking {
        server.subscribers.addAll(listOf(
            Subscriber(1, "form", "Ann", "Lee", "+15550100001"),
            Subscriber(2, "sms", "Bob", "Ray", "+15550100002"),
            Subscriber(3, "form", "Cid", "Fox", "+15550100003"),
            Subscriber(4, "sms", "Dee", "Kim", "+15550100004"),
        ))
        // Last form id 1 and last SMS id 2 filter each source separately. Ann (form, 1) and Bob
        // (sms, 2) are dropped, Cid (form, 3) and Dee (sms, 4) remain, and no limit is set.
        val rows = loadSubscribers("line-token", 1, 2, null)
        assertEquals(listOf(3L, 4L), (0 until rows.length()).map { rows.getJSONObject(it).getLong("id") })
        assertEquals("Cid", rows.getJSONObject(0).getString("first_name"))
        // With no last ids, every subscriber qualifies and the limit of 1 cuts the result to one
        // row.
        assertEquals(1, loadSubscribers("line-token", null, null, 1).length())

        ReachLineServerController.serverUrl = unreachable
        // A failed connection gives an empty array instead of throwing.
        assertEquals(0, loadSubscribers("line-token", null, null, null).length())
    }

    @Test
    fun deviceTokenIsSentUnlessBlank() = runBlocking {
        // A blank device token never reaches the server, so nothing is recorded.
        sendRemoteNotificationToken(" ", "line-token")
        assertTrue(server.deviceTokens.isEmpty())
        sendRemoteNotificationToken("device-1", "line-token")
        // The server keys the device token by the line token it was sent with.
        assertEquals(mapOf("line-token" to "device-1"), server.deviceTokens.toMap())
    }

    @Test
    fun registrationIsConfirmedWithTheMailedCodeOnly() = runBlocking {
        val id = submitRegistrationRequest("Ann", "Lee", "ann@example.com", true)
        val code = server.registrations.single().code
        assertThrows(IOException::class.java) { runBlocking { verifyRegistrationEmail(id, "ann@example.com", "x$code") } }
        assertEquals(200, verifyRegistrationEmail(id, "ann@example.com", code).getInt("code"))
        // Only the correct code marks the registration as confirmed.
        assertTrue(server.registrations.single().isConfirmed)
    }

    @Test
    fun translationGoesToTheServerUnlessEmptyOrOff() = runBlocking {
        assertEquals("[es] Hello", translateMessageAsync("Hello", "es"))
        // With the server unreachable, an empty message still gives an empty result, and language
        // "off" or an empty language gives the text back unchanged.
        ReachLineServerController.serverUrl = unreachable
        assertEquals("", translateMessageAsync("", "es"))
        assertEquals("Hello", translateMessageAsync("Hello", "off"))
        assertEquals("Hello", translateMessageAsync("Hello", ""))
    }

    @Test
    fun attachmentIsUploadedWithItsHash() = runBlocking {
        val file = File.createTempFile("photo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        val fileHash = ReachLineStandInServer.sha256Bytes(file.readBytes())
        val id = uploadAttachment(file, "image/png", "line-token", fileHash)
        assertArrayEquals(byteArrayOf(1, 2, 3), server.files[id])
        // A hash that does not match the bytes is rejected, and the call throws an IOException.
        assertThrows(IOException::class.java) { runBlocking { uploadAttachment(file, "image/png", "line-token", "wrong") } }
        // runBlocking returns its last expression. Without this Unit the test would return the
        // exception from assertThrows, and JUnit 4 only runs test methods that return void.
        Unit
    }
}
