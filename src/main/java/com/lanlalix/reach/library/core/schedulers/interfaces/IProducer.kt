/*
 * Contract for work repeated by DefaultScheduler, with delays in milliseconds.
 */
package com.lanlalix.reach.library.core.schedulers.interfaces

import android.content.Context

interface IProducer {
    suspend fun performAction(context: Context)
    val initialDelay: Long
    val nextDelay: Long
}
