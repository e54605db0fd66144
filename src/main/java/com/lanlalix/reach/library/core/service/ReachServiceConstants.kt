/*
 * Fixed connection settings for the local HTTPS service: the base address, API paths, the token
 * header name and the values used to open the bundled keystore.
 */
package com.lanlalix.reach.library.core.service

internal object ReachServiceConstants {
    const val Protocol = "https"
    const val Host = "127.0.0.1"
    const val PortSsl = 15673
    /**
     * Built at compile time from the three parts above.
     */
    const val WholeHost = "$Protocol://$Host:$PortSsl"
    const val UrlMessagesCreate = "/api/messages/create"
    /**
     * The {id} form is a path template; the WithoutParam form is the same prefix for appending an
     * id directly.
     */
    const val UrlMessagesStatus = "/api/messages/status/{id}"
    const val UrlMessagesStatusWithoutParam = "/api/messages/status/"
    const val UrlSettingsSelfCheck = "/api/settings/self-check"
    const val UrlSettingsPhoneLines = "/api/settings/phone-lines"
    const val UrlSettingsPhoneLinesWithSlash = "/api/settings/phone-lines/"
    const val UrlSettingsStatus = "/api/settings/status"
    const val UrlSettingsStatusWithSlash = "/api/settings/status/"
    const val HeaderApiToken = "reach-api-token"
    const val KeystorePassword = "KEYSTORE_PASSWORD_PLACEHOLDER"
    const val SslAlias = "reach"
}
