/*
 * Wraps a caller-supplied message unchanged; with no argument, message returns an empty string.
 */
package com.lanlalix.reach.library.core.exceptions

class GoogleVoiceException(private val customMessage: String = "") : BaseReachException() {

    override val message: String
        get() = getInternalMessage()

    private fun getInternalMessage(): String {
        return customMessage
    }

}
