package com.lanlalix.reach.extension

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.FileProvider
import com.lanlalix.reach.extension.core.database.ReachDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * Plays the parts of the phone that Robolectric leaves out, for the start and the tests: it runs
 * the main looper, runs HttpService when the app starts it and destroys it when it stops itself,
 * and plays the radio, answering each SMS/MMS handed to SmsManager on its sent intents.
 */
class DeviceHost {
    val application = RuntimeEnvironment.getApplication()
    var service: ServiceController<HttpService>? = null
        private set

    init {
        // Each test runs a newly installed app: forget what an earlier one left in static fields,
        // its database and the file roots FileProvider keeps for its authority.
        ReachDatabase::class.java.getDeclaredField("reachDatabaseInstance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Puts SIMs in slots 0 until count, with subscription ids 1 until count + 1; the first sends SMS by default. */
    fun insertSims(count: Int) {
        val subscriptionManager = application.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        shadowOf(subscriptionManager).setActiveSubscriptionInfos(*Array(count) {
            SubscriptionInfoBuilder.newBuilder().setId(it + 1).setSimSlotIndex(it)
                .setCarrierName("Carrier ${it + 1}").setNumber("+1555010000${it + 1}").buildSubscriptionInfo()
        })
        ShadowSmsManager.setDefaultSmsSubscriptionId(1)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
    }

    /** Whether the host runs the HttpService the app starts; a test of a service that never answers turns it off. */
    var runsServices = true

    /** One turn of the host. */
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        if (!runsServices) return
        val started = shadowOf(application).nextStartedService
        if (started?.component?.className == HttpService::class.java.name && service == null) {
            startService()
        }
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            stopService()
        }
    }

    fun startService() {
        service = Robolectric.buildService(HttpService::class.java).create().startCommand(0, 1)
    }

    fun stopService() {
        service?.destroy()
        service = null
    }

    /** Steps until the condition holds, for at most the given time; returns whether it held. */
    fun stepUntil(millis: Long = 10000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            step()
            Thread.sleep(20)
        }
        return true
    }

    /** Answers every message handed to the radio since the last call with the result code; returns how many. */
    @Suppress("DEPRECATION")
    fun answerRadio(resultCode: Int = Activity.RESULT_OK): Int {
        var answered = 0
        // The SIMs insertSims puts in.
        (1..2).map { shadowOf(SmsManager.getSmsManagerForSubscriptionId(it)) }.forEach { radio ->
            radio.lastSentMultipartTextMessageParams?.let { sms ->
                sms.sentIntents.forEach { it.send(application, resultCode, null) }
                radio.clearLastSentMultipartTextMessageParams()
                answered++
            }
            radio.lastSentMultimediaMessageParams?.let { mms ->
                mms.sentIntent?.send(application, resultCode, null)
                radio.clearLastSentMultimediaMessageParams()
                answered++
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        return answered
    }
}
