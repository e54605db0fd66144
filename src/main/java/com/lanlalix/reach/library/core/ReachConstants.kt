/*
 * Holds the app-wide settings as compile-time constants in one object: server and web endpoints,
 * package names, notification and deep-link identifiers, build switches, sending-delay defaults
 * and timing values. Nothing here is computed at run time except the default delay type, which is
 * read from the DelayTypes enum, so callers can read any member without setup or call order.
 */
package com.lanlalix.reach.library.core

import com.lanlalix.reach.library.core.delay.DelayTypes

object ReachConstants {
    const val REACH_SERVER_URL = "https://messaging-service.example"
    val FILE_PROVIDER_AUTHORITY = "com.lanlalix.reach.file.provider"

    const val CSV_FILE_PREFIX = "https://messaging-service.example/csv/files/"
    const val TRANSLATE_OFF = "off"
    const val DEBUG_ENABLED = false
    const val DEVICE_TYPE_ANDROID = 1
    const val IS_ANTISPAM_WARNING_ENABLED = true
    /**
     * 160 is the character limit of a single standard GSM-7 text message.
     */
    const val SMS_CHARACTERS_SIZE = 160
    const val FCC_WARNING_SMS_COUNT = 10
    const val MIN_MESSAGES_COUNT_FOR_RATE = 5
    const val MIN_SENT_TEMPLATES_COUNT_FOR_RATE = 5
    const val GOOGLE_VOICE_REPEAT_TIMEOUT = 1500L
    const val DEFAULT_DATE_EXPORT_IMPORT_FORMAT = "yyyy-MM-dd HH:mm:ss"
    /**
     * Cannot be const because it reads the type property of an enum entry, which is not a
     * compile-time constant; with STATIC this yields 0.
     */
    val DEFAULT_SENDING_DELAY_DEFAULT_TYPE = DelayTypes.STATIC.type
    /**
     * Sending-delay defaults; SendingDelay reads its delay values as seconds, so a value of 2
     * would become 2000 ms there.
     */
    const val DEFAULT_SENDING_DELAY_STATIC = 2
    const val DEFAULT_SENDING_DELAY_MIN = 2
    const val DEFAULT_SENDING_DELAY_MAX = 4
    const val MAX_SERVICE_STARTING_TIME = 30000
    const val DEFAULT_PHONE_LINE = 0
    const val LOADING_DIALOG_DELAY_MS = 800
    const val UI_DELAY = 700
    const val MANUAL_SENDING_DELAY = 1500

    const val REACH_STATS_URL = "https://messaging-service.example/status/stats.php?"
    const val IS_UPDATE_ALLOWED = true
    const val IS_SUBSCRIPTION_AVAILABLE = true
    const val TENDLC_PRIVACY_POLICY_URL = "https://www.messaging-service.example/10dlc/privacy-policy"
    const val TENDLC_TERMS_AND_CONDITIONS_URL = "https://www.messaging-service.example/10dlc/terms-and-conditions"

    const val GOOGLE_PLAY_PACKAGE = "com.lanlalix.reach"
    const val EXTENSION_PACKAGE = "com.lanlalix.reach.extension"
    const val ENTERPRISE_PACKAGE = "com.lanlalix.reach.enterprise"

    const val EXTENSION_VERSION_INFORMATION_URL = "https://messaging-service.example/api/app/update/extension"
    const val ENTERPRISE_VERSION_INFORMATION_URL = "https://messaging-service.example/api/app/update/latest"

    const val ACTION_MESSAGES_RECEIVED = "EVENT_MESSAGES_RECEIVED"

    const val CHANNEL_ID_DEFAULT = "reach_line_channel"
    const val CHANNEL_NAME_DEFAULT = "Reach Line Notifications"
    const val REACH_LINE_NOTIFICATION_ACTION = "OPEN_REACH_LINE"
    const val REACH_LINE_REDEEM_CODE_PREFIX = "L-"
    const val ENTERPRISE_REDEEM_SCHEME: String = "reachapp://enterprise-account/"
    const val ENTERPRISE_REDEEM_WEBSITE_SCHEME: String = "https://messaging-service.example/activate/"
    const val APP_SCHEME: String = "reachapp"
    const val REACH_LINE_CONTACT_URI_PATH: String = "conversation"
    const val APP_REACH_LINE_HOST = "reach-line"

    const val IS_SAMSUNG_GALAXY_STORE = false
    /**
     * The string template is allowed in a const val only because EXTENSION_PACKAGE is itself
     * const, so the package name is inlined at compile time.
     */
    const val GALAXY_STORE_REACH_EXTENSION_URL = "https://apps.samsung.com/appquery/appDetail.as?appId=$EXTENSION_PACKAGE"

    const val IS_ENTERPRISE_BUILD = false
    const val WHATS_APP_PACKAGE_ID = "com.whatsapp"
    const val WHATS_APP_BUSINESS_PACKAGE_ID = "com.whatsapp.w4b"
}
