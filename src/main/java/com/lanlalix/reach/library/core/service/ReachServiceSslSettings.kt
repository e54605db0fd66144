/*
 * Builds TLS trust material from a keystore bundled as a raw resource, so that connections trust
 * the certificates it holds. getKeyStore loads the store with the fixed password. A trust manager
 * factory is initialized from that store, and its managers feed either a full SSLContext or a
 * single X509TrustManager. Each call reloads the keystore from resources.
 */
package com.lanlalix.reach.library.core.service

import android.content.Context
import com.lanlalix.reach.library.R
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal object ReachServiceSslSettings {
    fun getKeyStore(context: Context): KeyStore {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        val inputStream = context.resources.openRawResource(R.raw.keystore)
        keyStore.load(inputStream, ReachServiceConstants.KeystorePassword.toCharArray())
        return keyStore
    }

    private fun getTrustManagerFactory(context: Context): TrustManagerFactory {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(getKeyStore(context))
        return trustManagerFactory
    }

    fun getSslContext(context: Context): SSLContext {
        val sslContext = SSLContext.getInstance("TLS")
        val trustManagerFactory = getTrustManagerFactory(context)
        // Null key managers mean no client certificate is offered, and a null random source
        // selects the default.
        sslContext.init(null, trustManagerFactory.trustManagers, null)
        return sslContext
    }

    fun getTrustManager(context: Context): X509TrustManager {
        val trustManagerFactory = getTrustManagerFactory(context)
        return trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }
}
