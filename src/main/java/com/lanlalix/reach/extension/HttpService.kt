/*
 * Runs an embedded Netty HTTPS server for as long as this Android service lives, and stops itself
 * after a quiet spell. onCreate opens the database, publishes the instance in the companion's
 * service field, and builds the TLS connector from the key store ReachServiceSslSettings supplies.
 * It then starts the server without blocking and hands the service to a scheduler driven by the
 * ShutdownWorker singleton. updateLastActivity stamps lastActivityTime, and onShutdownCheck calls
 * stopSelf once that stamp is at least the worker's next delay old. onDestroy undoes onCreate in
 * reverse order: scheduler, then server, then the published instance.
 */
package com.lanlalix.reach.extension

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.lanlalix.reach.extension.core.api.httpServer
import com.lanlalix.reach.extension.core.database.ReachDatabase
import com.lanlalix.reach.extension.core.service.ShutdownWorker
import com.lanlalix.reach.extension.core.service.interfaces.IHttpService
import com.lanlalix.reach.library.core.schedulers.DefaultScheduler
import com.lanlalix.reach.library.core.service.ReachServiceConstants
import com.lanlalix.reach.library.core.service.ReachServiceSslSettings
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty

/**
 * Serves the HTTPS API of the extension on ReachServiceConstants.Host:PortSsl while it runs.
 */
class HttpService : Service(), IHttpService {

    private var server: ApplicationEngine? = null
    private val scheduler = DefaultScheduler(ShutdownWorker.getInstance())

    /**
     * Volatile because updateLastActivity writes it and onShutdownCheck reads it, possibly on
     * different threads; starting at creation time gives a fresh service a full interval before it
     * can stop.
     */
    @Volatile private var lastActivityTime = System.currentTimeMillis()

    override val context: Context
        get() = this

    override fun onCreate() {
        super.onCreate()
        ReachDatabase.init(applicationContext)
        service = this

        val keyStore = ReachServiceSslSettings.getKeyStore(this)
        server = embeddedServer(Netty, applicationEngineEnvironment {
            // ktor clears the password arrays it is given, so each call makes a new one.
            sslConnector(
                keyStore = keyStore,
                keyAlias = ReachServiceConstants.SslAlias,
                keyStorePassword = { ReachServiceConstants.KeystorePassword.toCharArray() },
                privateKeyPassword = { ReachServiceConstants.KeystorePassword.toCharArray() }
            ) {
                host = ReachServiceConstants.Host
                port = ReachServiceConstants.PortSsl
            }
            module { httpServer() }
        }).start(wait = false)

        scheduler.schedule(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun updateLastActivity() {
        lastActivityTime = System.currentTimeMillis()
    }

    // Stops the service when no request came since the shutdown worker's last check.
    override fun onShutdownCheck() {
        // Example: with a nextDelay of 60000 ms, a last request 60000 ms ago stops the service,
        // while one 59999 ms ago keeps it running.
        if (System.currentTimeMillis() - lastActivityTime >= ShutdownWorker.getInstance().nextDelay) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        scheduler.cancel()
        // No grace period, and at most 1000 ms for the engine to shut down.
        server?.stop(0, 1000)
        server = null
        service = null
        super.onDestroy()
    }

    companion object {
        @Volatile var service: IHttpService? = null
            private set
    }
}
