/*
 * An empty or omitted customMessage is replaced by a fixed invalid-request text through ifEmpty.
 */
package com.lanlalix.reach.library.core.exceptions

class InvalidRequestException(private val customMessage: String = "") : BaseReachException() {

    override val message: String
        get() = getInternalMessage()

    private fun getInternalMessage(): String {
        return customMessage.ifEmpty { "Invalid Request." }
    }

}
