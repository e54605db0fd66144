package com.lanlalix.reach.library.core.exceptions

/**
 * Raised when a text message cannot be handed to the phone; the message says why.
 */
class TextMessageAutomationException(private val customMessage: String = "") : BaseReachException() {

    override val message: String
        get() = getInternalMessage()

    private fun getInternalMessage(): String {
        return customMessage
    }

}
