/*
 * Names the intent that could not be found, building the message from intentName on each access.
 */
package com.lanlalix.reach.library.core.exceptions

class NoIntentException(private val intentName: String) : BaseReachException() {

    override val message: String
        get() = getInternalMessage()

    private fun getInternalMessage(): String {
        return "Intent is not found for $intentName"
    }

}
