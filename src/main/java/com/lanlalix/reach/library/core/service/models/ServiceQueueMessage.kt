/*
 * Carries one queued outgoing message, with its text, destination, phone lines and attachments, as
 * a serializable value.
 */
package com.lanlalix.reach.library.core.service.models

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from encoded input and still decode.
 */
@Serializable
data class ServiceQueueMessage(
    val id: Long,
    val text: String,
    val destination: String,
    val phoneLine: Int,
    val defaultPhoneLine: Int,
    val attachments: List<String>,
    val attachmentMimeTypes: List<String> = emptyList(),
    val forceMms: Boolean = false,
)
