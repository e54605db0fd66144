/*
 * Exercises the extension's HTTP API end to end under Robolectric. Each test gets a DeviceHost
 * with two SIMs and a running HttpService, points ReachServiceProvider at it with a token, and
 * waits until isOnline answers. Tests then store the license and token through SettingsProvider
 * and grant permissions on the shadow application. They call the provider or a raw GET, and check
 * what the shadow SmsManagers were handed and which states the API reports. Radio results arrive
 * by firing the captured sent intents and stepping the host, so each state check comes after the
 * step that delivers the broadcast.
 */
package com.lanlalix.reach.extension

import android.Manifest
import android.app.Activity
import android.telephony.SmsManager
import com.lanlalix.reach.extension.core.database.ReachDatabase
import com.lanlalix.reach.extension.core.database.models.QueueMessage
import com.lanlalix.reach.extension.core.settings.SettingsProvider
import com.lanlalix.reach.library.core.exceptions.SendMessageException
import com.lanlalix.reach.library.core.exceptions.ServiceConnectionException
import com.lanlalix.reach.library.core.service.ReachServiceProvider
import com.lanlalix.reach.library.core.service.ReachServiceSslSettings
import com.lanlalix.reach.library.core.service.enums.ApiResultCodes
import com.lanlalix.reach.library.core.service.models.PhoneLineModel
import java.io.File
import java.util.Base64
import java.util.Date
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The HTTP API as the companion app calls it, through the library's ReachServiceProvider and the
 * real server on 127.0.0.1:15673.
 */
@RunWith(RobolectricTestRunner::class)
class HttpApiTest {
    private val host = DeviceHost()
    private val context = host.application

    @Before
    fun setUp() {
        // Two SIMs give subscription ids 1 and 2, which radio() and DeviceHost.answerRadio rely
        // on.
        host.insertSims(2)
        host.startService()
        ReachServiceProvider.initSsl(context, "companion-token")
        // Polling with stepUntil, rather than making a single isOnline call, tolerates a slow
        // first handshake while the looper keeps turning.
        assertTrue(host.stepUntil { runBlocking { ReachServiceProvider.getInstance().isOnline() } })
    }

    @After
    fun tearDown() = host.stopService()

    /**
     * Marks the license as shown, authorises the same token setUp gave the provider, and grants
     * only the listed permissions. Called with no arguments, it still gets requests past the
     * license and token checks.
     */
    private fun acceptLicenseAndGrant(vararg permissions: String) = runBlocking {
        SettingsProvider().setLicenseMessageAsShown()
        SettingsProvider().setApiToken("companion-token")
        shadowOf(context).grantPermissions(*permissions)
    }

    /**
     * With the default phoneLine of 0, the messages in these tests go out on subscription 1, the
     * default SMS subscription that insertSims sets.
     */
    private fun send(id: Long, text: String, destination: String, phoneLine: Int = 0, attachments: List<String> = listOf(), mimeTypes: List<String> = listOf()) =
        runBlocking { ReachServiceProvider.getInstance().sendTextMessage(id, text, destination, phoneLine, 0, attachments, mimeTypes, false) }

    private fun state(id: Long) = runBlocking { ReachServiceProvider.getInstance().getMessageState(id) }

    /**
     * Sends a raw GET with the same TLS trust the provider uses and the token in the
     * reach-api-token header, then returns the body text. It covers paths the provider never
     * builds, such as a non-numeric id or doubled slashes.
     */
    private fun get(path: String): String {
        val client = OkHttpClient.Builder()
            .sslSocketFactory(ReachServiceSslSettings.getSslContext(context).socketFactory, ReachServiceSslSettings.getTrustManager(context))
            .build()
        val request = Request.Builder().url("https://127.0.0.1:15673$path").header("reach-api-token", "companion-token").build()
        return client.newCall(request).execute().use { it.body!!.string() }
    }

    /**
     * Shadow SmsManager for one subscription; its last-sent params record what the extension
     * handed the radio.
     */
    @Suppress("DEPRECATION")
    private fun radio(subscriptionId: Int) = shadowOf(SmsManager.getSmsManagerForSubscriptionId(subscriptionId))

    @Test
    fun longTextGoesAsSmsPartsFromTheChosenLineAndIsSentAfterTheLastPart() {
        acceptLicenseAndGrant(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // Twelve copies of an 18-character phrase make 216 characters, more than one SMS holds, so
        // the text is divided into the two parts asserted below.
        val text = "Hello from Reach. ".repeat(12)
        // phoneLine 2 selects the SIM in slot 1, which is subscription 2. The formatted
        // destination must arrive with its spaces, brackets and dashes stripped.
        send(7, text, "+1 (555) 010-0100", phoneLine = 2)

        val sms = radio(2).lastSentMultipartTextMessageParams
        assertEquals("+15550100100", sms.destinationAddress)
        assertEquals(text, sms.parts.joinToString(""))
        assertEquals(2, sms.parts.size)
        assertEquals(ApiResultCodes.OkSending, state(7).code)

        // The state turns to OkSent only after every part's sent intent reports success; the first
        // part alone leaves it at OkSending.
        sms.sentIntents[0].send(context, Activity.RESULT_OK, null)
        host.step()
        assertEquals(ApiResultCodes.OkSending, state(7).code)
        sms.sentIntents[1].send(context, Activity.RESULT_OK, null)
        host.step()
        assertEquals(ApiResultCodes.OkSent, state(7).code)
    }

    @Test
    fun failedPartMarksTheMessageAsErrorWithTheRadioText() {
        acceptLicenseAndGrant(Manifest.permission.SEND_SMS)
        send(8, "Hi", "+15550100100")
        // One SMS was handed to the radio, so answerRadio answers once, and the error code it
        // fires becomes the message text checked below.
        assertEquals(1, host.answerRadio(SmsManager.RESULT_ERROR_NO_SERVICE))

        val result = state(8)
        assertEquals(ApiResultCodes.Error, result.code)
        assertEquals("Cannot send a message: service is currently unavailable (ref code: 4).", result.message)
    }

    @Test
    fun severalDestinationsOrAttachmentsGoAsOneMms() {
        acceptLicenseAndGrant(Manifest.permission.SEND_SMS)
        // A comma-separated destination list makes one MMS on subscription 1 rather than separate
        // SMS.
        send(9, "Hi all", "+15550100101, +15550100102")
        val mms = radio(1).lastSentMultimediaMessageParams
        // The PDU is read from the send_message cache folder under the content URI's last segment.
        // ISO-8859-1 maps each byte to one character, so the addresses and the text can be
        // searched as strings.
        val pdu = File(context.cacheDir, "send_message/" + mms.contentUri.lastPathSegment).readText(Charsets.ISO_8859_1)
        assertTrue(pdu.contains("+15550100101/TYPE=PLMN") && pdu.contains("+15550100102/TYPE=PLMN") && pdu.contains("Hi all"))
        assertEquals(1, host.answerRadio())
        assertEquals(ApiResultCodes.OkSent, state(9).code)

        // A binary attachment with a video MIME type also goes as MMS, even to a single
        // destination.
        val video = Base64.getEncoder().encodeToString(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112))
        send(10, "Clip", "+15550100101", attachments = listOf(video), mimeTypes = listOf("video/mp4"))
        assertNotNull(radio(1).lastSentMultimediaMessageParams)
    }

    @Test
    fun attachmentThatIsNotBase64IsRefused() {
        acceptLicenseAndGrant(Manifest.permission.SEND_SMS)
        // The server refuses the attachment before anything reaches the radio, and the provider
        // surfaces the server's message as a ServiceConnectionException.
        val error = assertThrows(ServiceConnectionException::class.java) { send(11, "Photo", "+15550100101", attachments = listOf("not base64!")) }
        assertEquals("Attachment is not supported.", error.message)
    }

    @Test
    fun refusesWithoutLicenseOrAuthorisedTokenOrSendSmsAndAnotherToken() {
        // The refusals come in order: license, then token, then SEND_SMS. Each step removes one
        // refusal so that the next one shows.
        val license = assertThrows(ServiceConnectionException::class.java) { send(12, "Hi", "+15550100100") }
        assertEquals(context.getString(R.string.http_server_license_is_not_accepted), license.message)

        // No token authorised yet: the client's own token neither gets in nor is saved.
        runBlocking { SettingsProvider().setLicenseMessageAsShown() }
        val unauthorised = assertThrows(ServiceConnectionException::class.java) { runBlocking { ReachServiceProvider.getInstance().getSettingsStatus(context) } }
        assertEquals("Not authorised.", unauthorised.message)
        assertEquals("", runBlocking { SettingsProvider().getApiToken() })

        acceptLicenseAndGrant()
        val permission = assertThrows(ServiceConnectionException::class.java) { send(12, "Hi", "+15550100100") }
        assertEquals(context.getString(R.string.text_message_provider_permission_send_sms_is_not_granted), permission.message)

        // Only the authorised token gets in.
        ReachServiceProvider.initSsl(context, "another-token")
        // Re-initialising the provider changes only the token it sends, while the stored token
        // stays companion-token, so the request is refused.
        val token = assertThrows(ServiceConnectionException::class.java) { runBlocking { ReachServiceProvider.getInstance().getSettingsStatus(context) } }
        assertEquals("Not authorised.", token.message)
    }

    @Test
    fun statusOfAnUnknownOrNonNumericIdIsAnError() {
        acceptLicenseAndGrant()
        val unknown = state(404)
        assertEquals(ApiResultCodes.Error, unknown.code)
        assertEquals(context.getString(R.string.http_server_message_is_not_found), unknown.message)
        // The provider takes a Long id, so a non-numeric id can only be sent as a raw GET, and its
        // JSON code field is checked directly.
        assertTrue(get("/api/messages/status/abc").contains("\"code\":\"Error\""))
    }

    @Test
    fun settingsStatusAndPhoneLinesAnswerOnEveryPath() = runBlocking {
        acceptLicenseAndGrant(Manifest.permission.READ_PHONE_STATE)
        val provider = ReachServiceProvider.getInstance()
        assertEquals(ApiResultCodes.Ok, provider.getSettingsStatus(context).code)
        assertEquals(
            listOf(PhoneLineModel("Carrier 1", "+15550100001"), PhoneLineModel("Carrier 2", "+15550100002")),
            provider.getSettingsPhoneLines(context).phoneLines
        )
        // Trailing and doubled slashes must reach the same handlers, and each reply must begin
        // with an Ok code.
        for (path in listOf("/api/settings/status/", "/api/settings/status//", "/api/settings/phone-lines/", "/api/settings/phone-lines//")) {
            assertTrue(path, get(path).startsWith("{\"code\":\"Ok\""))
        }
    }

    @Test
    fun sendingPrunesMessagesOlderThanTwoHours() = runBlocking {
        acceptLicenseAndGrant(Manifest.permission.SEND_SMS)
        val dao = ReachDatabase.getInstance().queueMessageDao()
        // Rows 3 h and 1 h old bracket the two-hour limit; sending the new message prunes only the
        // older row.
        val hour = 60 * 60 * 1000L
        dao.insert(QueueMessage.create(1).apply { createdAt = Date(System.currentTimeMillis() - 3 * hour) })
        dao.insert(QueueMessage.create(2).apply { createdAt = Date(System.currentTimeMillis() - hour) })
        send(3, "Hi", "+15550100100")
        assertNull(dao.getByPublicId(1))
        assertNotNull(dao.getByPublicId(2))
    }

    @Test
    fun sendingToAStoppedServiceFailsAfterItsRetries() {
        // With the service destroyed nothing is listening, so the provider gives up after retrying
        // and throws SendMessageException rather than ServiceConnectionException.
        host.stopService()
        val error = assertThrows(SendMessageException::class.java) { send(13, "Hi", "+15550100100") }
        assertTrue(error.message.startsWith("Cannot send message: "))
    }
}
