/*
 * Drives MainActivity through Robolectric's ActivityController and a DeviceHost that runs
 * HttpService when the screen starts it. The tests check which of the three panels shows, and
 * which dialogs, permission requests and outgoing intents the screen produces. launch sets the
 * activity up and steps the host once. click and answerPermission each end with a step, so posted
 * work and service starts are handled before the next assertion. Tests that need the good panel
 * call acceptEarlier first, which stores the accepted license and grants SEND_SMS before launch,
 * and then wait up to 15 s for the panel.
 */
package com.lanlalix.reach.extension

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanlalix.reach.extension.core.database.ReachDatabase
import com.lanlalix.reach.extension.core.settings.SettingsProvider
import com.lanlalix.reach.library.core.intent.IntentConstants
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Built anew for each test, so its init clears the database singleton and the FileProvider
     * cache left by an earlier test.
     */
    private val host = DeviceHost()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, because launch assigns controller and a second launch replaces it.
     */
    private val activity get() = controller.get()

    @After
    fun tearDown() = host.stopService()

    private fun launch(intent: Intent = Intent(host.application, MainActivity::class.java)) {
        // setup runs the activity through create, start and resume, so the screen's startup work
        // has begun before the host steps.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        host.step()
    }

    /**
     * Cast to AppCompat's AlertDialog so the tests can read its buttons and title view.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        host.step()
    }

    private fun visible(id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    /** Answers the permission request the screen made last, as the user would. */
    private fun answerPermission(permission: String, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // The screen must ask for exactly one permission per request.
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // Granting on the shadow application before the callback lets the screen's own permission
        // checks see the new state.
        if (granted) shadowOf(host.application).grantPermissions(permission)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Invokes the activity's callback directly with the recorded request code, as the system
        // would after the user answers.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(permission), intArrayOf(result))
        host.step()
    }

    /** The license was accepted and SEND_SMS granted on an earlier launch. */
    private fun acceptEarlier() {
        // The database must be initialised before the settings write, because the activity does
        // that only when it is created.
        ReachDatabase.init(host.application)
        runBlocking { SettingsProvider().setLicenseMessageAsShown() }
        shadowOf(host.application).grantPermissions(Manifest.permission.SEND_SMS)
    }

    private fun launchAccepted() {
        acceptEarlier()
        launch()
        // 15 s leaves room for the server to start and answer before the panel switches.
        assertTrue(host.stepUntil(15000) { visible(R.id.partGood) })
    }

    @Test
    fun licenseThenSendSmsThenTheServiceGivesTheGoodPanel() {
        launch()
        // Until the license is accepted, the checking panel shows and the license dialog is open.
        assertTrue(visible(R.id.partChecking))
        val license = dialog()
        assertEquals("License Agreement", license.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)

        // Each link button starts ACTION_VIEW for its configured URL; nextStartedActivity consumes
        // the intent, so the next read sees the one after it.
        license.findViewById<View>(R.id.btnTermsOfUse)!!.performClick()
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals(Uri.parse(activity.getString(R.string.url_terms_of_use)), terms.data)
        license.findViewById<View>(R.id.btnPrivacyPolicy)!!.performClick()
        assertEquals(Uri.parse(activity.getString(R.string.url_privacy_policy)), shadowOf(activity).nextStartedActivity.data)

        click(license, DialogInterface.BUTTON_POSITIVE)
        assertTrue(runBlocking { SettingsProvider().isLicenseMessageShown() })
        answerPermission(Manifest.permission.SEND_SMS, true)

        // After the license and SEND_SMS, the screen starts HttpService, the host runs it, and the
        // good panel appears once it answers.
        assertTrue(host.stepUntil(15000) { visible(R.id.partGood) })
        assertTrue(host.service != null)
        assertFalse(visible(R.id.partChecking))
        assertEquals("v1.1.0", activity.findViewById<TextView>(R.id.textViewVersion)!!.text)
    }

    @Test
    fun deniedSendSmsShowsItsDialogThenTheAppSettings() {
        launch()
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        answerPermission(Manifest.permission.SEND_SMS, false)

        val permissionDialog = dialog()
        assertTrue(permissionDialog.isShowing)
        // The message is the first child of AlertDialog's custom frame, so the dialog sets it as a
        // custom view rather than as the dialog message.
        assertEquals(activity.getString(R.string.dialog_request_permissions_send_sms_text), (permissionDialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as TextView).text)
        click(permissionDialog, DialogInterface.BUTTON_POSITIVE)
        // Denied again at once: the user is sent to the app's settings.
        answerPermission(Manifest.permission.SEND_SMS, false)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", activity.packageName, null), settings.data)
    }

    @Test
    fun serviceThatNeverAnswersGivesTheBadPanel() {
        acceptEarlier()
        // With runsServices off, the host never starts the service the screen requests, so the
        // screen's checks fail and the bad panel shows.
        host.runsServices = false
        launch()
        assertTrue(host.stepUntil(15000) { visible(R.id.partBad) })
        assertFalse(visible(R.id.partChecking))
    }

    @Test
    fun openReachAppLaunchesItOnlyWhenInstalled() {
        launchAccepted()
        val button = activity.findViewById<View>(R.id.buttonOpenReachApp)!!
        button.performClick()
        // No launchable package is registered yet, so PackageHelper returns null and nothing is
        // started.
        assertNull(shadowOf(activity).nextStartedActivity)

        val reach = ComponentName("com.lanlalix.reach", "com.lanlalix.reach.MainActivity")
        // Registering a launcher activity for the package makes getLaunchIntentForPackage return
        // an intent that targets it.
        shadowOf(host.application.packageManager).addActivityIfNotPresent(reach)
        shadowOf(host.application.packageManager).addIntentFilterForActivity(
            reach, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        button.performClick()
        assertEquals(reach, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun readPhoneStateRowAsksThenHidesOnceGranted() {
        launchAccepted()
        // The READ_PHONE_STATE row shows while that permission is missing.
        assertTrue(visible(R.id.linearLayoutPermission))
        activity.findViewById<View>(R.id.buttonRequestReadPhoneStatePermission)!!.performClick()
        answerPermission(Manifest.permission.READ_PHONE_STATE, false)

        // Denied: its dialog explains and asks again.
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        answerPermission(Manifest.permission.READ_PHONE_STATE, true)
        // Once the permission is granted, the good panel shows again without the permission row.
        assertTrue(host.stepUntil(15000) { visible(R.id.partGood) })
        assertFalse(visible(R.id.linearLayoutPermission))
    }

    @Test
    fun setApiTokenAsksToAuthoriseAndYesStoresIt() {
        // A SetApiToken extra makes the screen ask to authorise the token, and either answer
        // finishes the activity.
        launch(Intent(host.application, MainActivity::class.java).putExtra(IntentConstants.SetApiToken, "token-1"))
        val authorise = dialog()
        assertEquals("Authorise Application", authorise.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        click(authorise, DialogInterface.BUTTON_POSITIVE)
        assertEquals("token-1", runBlocking { SettingsProvider().getApiToken() })
        assertTrue(activity.isFinishing)

        launch(Intent(host.application, MainActivity::class.java).putExtra(IntentConstants.SetApiToken, "token-2"))
        // Declining keeps the token stored earlier.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals("token-1", runBlocking { SettingsProvider().getApiToken() })
        assertTrue(activity.isFinishing)
    }
}
