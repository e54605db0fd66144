package com.lanlalix.reach.extension

import com.lanlalix.reach.extension.core.service.ShutdownWorker
import com.lanlalix.reach.library.core.service.ReachServiceProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HttpServiceTest {
    private val host = DeviceHost()

    @After
    fun tearDown() = host.stopService()

    @Test
    fun servesWhileRunningAndStopsWhenIdle() = runBlocking {
        host.startService()
        ReachServiceProvider.initSsl(host.application, "")
        val provider = ReachServiceProvider.getInstance()
        // The first, cold TLS handshake may outlast isOnline's 500 ms, as MainFragment's retries allow.
        assertTrue(host.stepUntil { runBlocking { provider.isOnline() } })

        // A request came since the last check: the service stays.
        ShutdownWorker.getInstance().performAction(host.application)
        assertFalse(shadowOf(host.service!!.get()).isStoppedBySelf)

        // No request for a whole check interval: it stops itself, and the server with it.
        HttpService::class.java.getDeclaredField("lastActivityTime").apply { isAccessible = true }
            .set(host.service!!.get(), System.currentTimeMillis() - ShutdownWorker.getInstance().nextDelay)
        ShutdownWorker.getInstance().performAction(host.application)
        host.step()
        assertNull(host.service)
        assertNull(HttpService.service)
        assertFalse(provider.isOnline())
    }
}
