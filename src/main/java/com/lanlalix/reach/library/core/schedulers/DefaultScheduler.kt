/*
 * Runs an IProducer's work on a timer using the Default dispatcher. schedule launches a coroutine
 * that waits initialDelay once, then loops calling the action and waiting nextDelay. Every
 * launched coroutine is a child of the single job, so cancel stops all loops at their next
 * suspension point.
 */
package com.lanlalix.reach.library.core.schedulers

import android.content.Context
import com.lanlalix.reach.library.core.schedulers.interfaces.IProducer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class DefaultScheduler(private val producer: IProducer): CoroutineScope {
    private var job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    fun cancel() {
        job.cancel()
    }

    // Runs the producer's action repeatedly until the scope is cancelled.
    fun schedule(context: Context) = launch {
        performInitialDelay()
        while (isActive) {
            performAction(context)
        }
    }

    suspend fun performInitialDelay() {
        delay(producer.initialDelay)
    }

    suspend fun performAction(context: Context) {
        producer.performAction(context)
        delay(producer.nextDelay)
    }
}
