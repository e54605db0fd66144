/*
 * Checks the library's helper objects, enums and exceptions under Robolectric, using the test
 * application as the Android context for string resources and package lookups. Each test feeds
 * fixed inputs and compares the exact strings or numbers that come back, including the fallbacks
 * for unknown codes, empty text and missing packages. The time test changes the JVM-wide default
 * zone and locale and puts them back afterwards. The version test deletes the app's own package
 * from the shadow package manager, so it has to run after the lookup that still needs that
 * package.
 */
package com.lanlalix.reach.library

import com.lanlalix.reach.library.core.delay.DelayTypes
import com.lanlalix.reach.library.core.delay.SendingDelay
import com.lanlalix.reach.library.core.enums.ImageQualityTypes
import com.lanlalix.reach.library.core.exceptions.BackupOnQuotaExceededException
import com.lanlalix.reach.library.core.exceptions.InvalidRedeemCodeException
import com.lanlalix.reach.library.core.exceptions.InvalidRequestException
import com.lanlalix.reach.library.core.exceptions.NoIntentException
import com.lanlalix.reach.library.core.exceptions.SendMessageException
import com.lanlalix.reach.library.core.exceptions.ServiceConnectionException
import com.lanlalix.reach.library.core.exceptions.TextMessageAutomationException
import com.lanlalix.reach.library.core.helpers.PhoneHelper
import com.lanlalix.reach.library.core.helpers.SmsSendingErrorHelper
import com.lanlalix.reach.library.core.helpers.TimeHelper
import com.lanlalix.reach.library.core.helpers.VariableHelper
import com.lanlalix.reach.library.core.helpers.VersionHelper
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryHelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun smsErrorTextsNameTheCodeAndFallBackForUnknownOnes() {
        // Codes 17 and 112 both give the network text, which shows that several codes can share
        // one description and that the code itself is always appended as the ref code.
        assertEquals("Cannot send a message: a network error (ref code: 17).", SmsSendingErrorHelper.getErrorDescription(17))
        assertEquals("Cannot send a message: a network error (ref code: 112).", SmsSendingErrorHelper.getErrorDescription(112))
        assertEquals("Cannot send a message: the radio is not available (ref code: 100).", SmsSendingErrorHelper.getErrorDescription(100))
        // A code with no text of its own still gives a full sentence, with "Unknown error." in
        // place of the description and the code kept.
        assertEquals("Cannot send a message: Unknown error. (ref code: 999).", SmsSendingErrorHelper.getErrorDescription(999))
    }

    @Test
    fun timesAreWrittenInUtcAndShownInTheDeviceZone() {
        val zone = TimeZone.getDefault()
        val locale = Locale.getDefault()
        // The default zone and locale belong to the whole JVM, so the finally block puts them
        // back, or later tests would format times in New York and US English.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            Locale.setDefault(Locale.US)
            assertTrue(TimeHelper.getCurrentUTCDateTime().matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
            val now = TimeHelper.generateCurrentUtcServerTimestamp()
            assertTrue(now.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))

            // The stored time is read as UTC: 15:05 UTC on 9 September is 11:05 in New York, which
            // is on daylight time (UTC-4) in September.
            assertEquals("11:05 AM", TimeHelper.formatTimeShort("2024-09-09 15:05:00"))
            assertEquals("September 9, 2024", TimeHelper.formatDateHeader("2024-09-09 15:05:00"))
            // A timestamp that is not from today shows the 24-hour time and a short date: 10:32Z
            // becomes 06:32 New York time, followed by "Sep 9, 2020".
            assertEquals("06:32 \u00b7 Sep 9, 2020", TimeHelper.formatContactLastMessageTime("2020-09-09T10:32:00Z"))
            // For a timestamp taken just now, only the five characters of the "HH:mm" time are
            // expected, with no date.
            assertEquals(5, TimeHelper.formatContactLastMessageTime(now).length)
            // Text that cannot be parsed as a timestamp comes back unchanged, and an empty string
            // stays empty.
            assertEquals("yesterday", TimeHelper.formatTimeShort("yesterday"))
            assertEquals("", TimeHelper.formatContactLastMessageTime(""))
        } finally {
            TimeZone.setDefault(zone)
            Locale.setDefault(locale)
        }
    }

    @Test
    fun variablesAreFoundAndTheirTagsCounted() {
        val text = "Hi [<first_name/>], from [<company/>]"
        // A tag has the form [<name/>], and group 1 of each match is the bare name, in the order
        // the tags appear in the text.
        assertEquals(listOf("first_name", "company"), VariableHelper.findVariablesInText(text).map { it.groupValues[1] })
        assertTrue(VariableHelper.hasValidVariables(text))
        // An opening tag with no "/>]" counts as invalid.
        assertFalse(VariableHelper.hasValidVariables("Hi [<first_name"))
    }

    @Test
    fun sendingDelayIsStaticOrWithinItsClampedRange() {
        // STATIC takes the second constructor argument as whole seconds, so 2 gives 2000 ms and
        // the two range values are ignored.
        assertEquals(2000L, SendingDelay(DelayTypes.STATIC, 2, 5, 9).calculateDelayInMilliseconds())
        // DYNAMIC picks whole seconds from the range with both ends included. Twenty draws make it
        // likely that a value off the grid or outside 2 to 4 s would show up.
        repeat(20) {
            assertTrue(SendingDelay(DelayTypes.DYNAMIC, 0, 2, 4).calculateDelayInMilliseconds() in listOf(2000L, 3000L, 4000L))
        }
        // When the maximum (3) is below the minimum (5), the minimum is used, which gives 5000 ms.
        assertEquals(5000L, SendingDelay(DelayTypes.DYNAMIC, 0, 5, 3).calculateDelayInMilliseconds())
        // A negative minimum is clamped to zero, so the range -3 to 0 gives 0 ms.
        assertEquals(0L, SendingDelay(DelayTypes.DYNAMIC, 0, -3, 0).calculateDelayInMilliseconds())
    }

    @Test
    fun delayTypesAndImageQualitiesHaveNamesAndTheirFallbacks() {
        assertEquals(listOf("Static", "Dynamic"), DelayTypes.getNames(context, DelayTypes.getTypes()))
        assertEquals(DelayTypes.DYNAMIC, DelayTypes.fromInt(1))
        // An unknown int falls back to STATIC.
        assertEquals(DelayTypes.STATIC, DelayTypes.fromInt(7))
        assertEquals(
            listOf("Original", "Large", "Medium", "Small"),
            ImageQualityTypes.getAllTypes().map { ImageQualityTypes.getTypeName(context, it) }
        )
        // Ints follow the order of getAllTypes, so 3 gives the fourth type, SMALL. An int outside
        // that order throws instead of falling back, unlike DelayTypes.
        assertEquals(ImageQualityTypes.SMALL, ImageQualityTypes.fromInt(3))
        assertThrows(NoSuchElementException::class.java) { ImageQualityTypes.fromInt(9) }
    }

    @Test
    fun exceptionsGiveTheirMessageOrTheirFallback() {
        assertEquals("Invalid Request.", InvalidRequestException().message)
        assertEquals("Not authorised.", InvalidRequestException("Not authorised.").message)
        // An empty message gives this exception its default text, while ServiceConnectionException
        // below keeps the empty string it was given.
        assertEquals("Invalid Code.", InvalidRedeemCodeException("").message)
        assertEquals("Cannot connect to the service.", ServiceConnectionException().message)
        assertEquals("", ServiceConnectionException("").message)
        assertEquals("Cannot send message: timeout", SendMessageException("timeout").message)
        assertEquals("Intent is not found for share", NoIntentException("share").message)
        // Some exceptions build their message from the arguments, with a fixed prefix in front of
        // the values.
        assertEquals("Cannot perform auto-backup. backupDataBytes: 10, quotaBytes: 5", BackupOnQuotaExceededException(10, 5).message)
        assertEquals("No SIM.", TextMessageAutomationException("No SIM.").message)
    }

    @Test
    fun phoneSymbolsAreRemoved() {
        // Spaces, parentheses and hyphens are stripped and the leading plus is kept. Dots and
        // slashes are stripped too, as the next line shows.
        assertEquals("+15550100199", PhoneHelper.removePhoneSymbols("+1 (555) 010-0199"))
        assertEquals("5550100", PhoneHelper.removePhoneSymbols("555.01/00"))
    }

    @Test
    fun versionsComeFromTheInstalledPackages() {
        assertEquals("1.1.0", VersionHelper.getVersion(context))
        // This app is the extension itself.
        assertEquals("1.1.0", VersionHelper.getExtensionVersion(context))
        // Deleting this app's own package makes the extension lookup fail, and that failure gives
        // an empty string rather than an exception.
        shadowOf(context.packageManager).deletePackage(context.packageName)
        assertEquals("", VersionHelper.getExtensionVersion(context))
    }
}
