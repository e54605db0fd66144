/*
 * Reports that the extension app is absent; without a custom message it tells the user to check
 * application settings.
 */
package com.lanlalix.reach.library.core.exceptions

class NoReachExtensionException (private val customMessage: String = "") : BaseReachException() {

    override val message: String
        get() = getInternalMessage()

    private fun getInternalMessage(): String {
        return customMessage.ifEmpty { "Reach Extension is not installed. Check application settings to resolve this issue." }
    }

}
