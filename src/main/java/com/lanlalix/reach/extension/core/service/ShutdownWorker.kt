/*
 * Periodic producer that asks the running HttpService to run its shutdown check, first after
 * 30,000 ms and then every 180,000 ms.
 */
package com.lanlalix.reach.extension.core.service

import android.content.Context
import com.lanlalix.reach.extension.HttpService
import com.lanlalix.reach.library.core.schedulers.interfaces.IProducer

class ShutdownWorker : IProducer {

    override val initialDelay: Long
        get() = 1000 * 30

    override val nextDelay: Long
        get() = 1000 * 60 * 3 // Check every 3 minutes

    override suspend fun performAction(context: Context) {
        // Retrieve the active service instance from the static reference.
        HttpService.service?.onShutdownCheck()
    }

    companion object {
        private var instance: ShutdownWorker? = null

        /**
         * Locking on the companion makes concurrent first calls share one instance.
         */
        fun getInstance(): ShutdownWorker =
            synchronized(this) { instance ?: ShutdownWorker().also { instance = it } }
    }
}
