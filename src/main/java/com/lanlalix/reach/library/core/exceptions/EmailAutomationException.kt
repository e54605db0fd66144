/*
 * Carries the caller's message for an email automation failure; by default the message is empty.
 */
package com.lanlalix.reach.library.core.exceptions

class EmailAutomationException(private val customMessage: String = "") : BaseReachException() {

    override val message: String
        get() = getInternalMessage()

    private fun getInternalMessage(): String {
        return customMessage
    }

}
