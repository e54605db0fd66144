/*
 * Only null selects the default text; an empty string is returned as is.
 */
package com.lanlalix.reach.library.core.exceptions

class ServiceConnectionException(private val msg: String? = null) : BaseReachException() {

    override val message: String
        get() = msg ?: "Cannot connect to the service."

}
