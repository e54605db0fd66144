package com.lanlalix.reach.extension

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the start of the program. It launches MainActivity under Robolectric on a phone with
 * one SIM and keeps the host running until it is interrupted or reach.runSeconds run out. As no one
 * can accept the license dialog in this headless run, the host starts HttpService itself as well,
 * so the API serves and answers the license error until the license is accepted.
 * Selected by `mvn -B test -Prun` (see pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val seconds = System.getProperty("reach.runSeconds", "3600").toLong()
        val host = DeviceHost()
        host.insertSims(1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        host.startService()
        println("Reach Extension serves https://127.0.0.1:15673 for ${seconds}s (stop: Ctrl-C)")
        System.out.flush()

        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            host.step()
            host.answerRadio()
            Thread.sleep(100)
        }
        host.stopService()
        activity.pause().stop().destroy()
    }
}
