/*
 * Signals an unavailable URI with a fixed message that takes no arguments.
 */
package com.lanlalix.reach.library.core.exceptions

class AttachmentException : BaseReachException() {

    override val message: String
        get() = getInternalMessage()

    private fun getInternalMessage(): String {
        return "URI is not available."
    }

}
