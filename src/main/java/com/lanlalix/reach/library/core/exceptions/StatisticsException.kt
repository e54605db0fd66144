/*
 * Signals that statistics could not be sent, using one fixed message.
 */
package com.lanlalix.reach.library.core.exceptions

class StatisticsException : BaseReachException() {

    override val message: String
        get() = getInternalMessage()

    private fun getInternalMessage(): String {
        return "Cannot send stats to the server."
    }

}
