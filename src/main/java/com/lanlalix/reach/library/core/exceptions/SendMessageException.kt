/*
 * Prefixes the given reason with a fixed cannot-send text, so "timeout" becomes "Cannot send
 * message: timeout".
 */
package com.lanlalix.reach.library.core.exceptions

class SendMessageException(private val msg: String) : BaseReachException() {

    override val message: String
        get() = getInternalMessage()

    private fun getInternalMessage(): String {
        return "Cannot send message: $msg"
    }

}
