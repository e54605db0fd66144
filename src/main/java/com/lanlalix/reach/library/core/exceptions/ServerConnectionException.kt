/*
 * Fixed message asking the user to retry a failed server connection.
 */
package com.lanlalix.reach.library.core.exceptions

class ServerConnectionException : BaseReachException() {

    override val message: String
        get() = "Cannot connect to the server. Try again."

}
