/*
 * The message is exactly the constructor argument, and an empty string when none is passed.
 */
package com.lanlalix.reach.library.core.exceptions

class InvalidCsvMethodException(private val customMessage: String = "") : BaseReachException() {

    override val message: String
        get() = getInternalMessage()

    private fun getInternalMessage(): String {
        return customMessage
    }

}
