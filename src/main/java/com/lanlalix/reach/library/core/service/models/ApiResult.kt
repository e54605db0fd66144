/*
 * Serializable API result; kotlinx serializes the code enum by its name, not its numeric value.
 */
package com.lanlalix.reach.library.core.service.models

import com.lanlalix.reach.library.core.service.enums.ApiResultCodes
import kotlinx.serialization.Serializable

@Suppress("PropertyName")
@Serializable
data class ApiResult(
    override val code: ApiResultCodes,
    override val message: String
) : BaseApiResult()
