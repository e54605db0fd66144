/*
 * Common shape for API results: a result code plus a message, both supplied by subclasses.
 */
package com.lanlalix.reach.library.core.service.models

import com.lanlalix.reach.library.core.service.enums.ApiResultCodes

@Suppress("PropertyName")
abstract class BaseApiResult {
    abstract val code: ApiResultCodes
    abstract val message: String
}
