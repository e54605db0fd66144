/*
 * Holds one phone line's name and number as a kotlinx-serializable value.
 */
package com.lanlalix.reach.library.core.service.models

import kotlinx.serialization.Serializable

@Serializable
data class PhoneLineModel(
    val name: String,
    val number: String
)
