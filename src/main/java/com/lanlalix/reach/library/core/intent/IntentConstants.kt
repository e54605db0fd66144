package com.lanlalix.reach.library.core.intent

object IntentConstants {

    /**
     * Intent extra keys; senders and receivers must use these exact strings.
     */
    const val CloseAfterLaunch = "close-after-launch"

    /**
     * Key for passing an API token to be set.
     */
    const val SetApiToken = "set-api-token"
}
