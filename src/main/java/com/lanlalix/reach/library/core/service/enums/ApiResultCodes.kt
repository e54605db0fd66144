/*
 * Result codes reported by the service API, each tied to a numeric code.
 */
package com.lanlalix.reach.library.core.service.enums

@Suppress("unused", "ConstructorParameterNaming")
enum class ApiResultCodes(val code: Int) {
    Ok(code = 0),
    OkSent(code = 100),
    OkSending(code = 101),
    Error(code = 400)
}
