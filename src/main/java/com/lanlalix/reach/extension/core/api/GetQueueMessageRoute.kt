/*
 * Returns the API status of one queued message: it authenticates the client, parses the numeric id
 * path parameter and looks the message up by its public id.
 */
package com.lanlalix.reach.extension.core.api

import com.lanlalix.reach.extension.R
import com.lanlalix.reach.extension.core.database.ReachDatabase
import com.lanlalix.reach.library.core.exceptions.InvalidRequestException

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.getQueueMessageRoute() {
    try {
        context.request.headers.authClient()

        // A missing id throws InvalidRequestException, and a non-numeric one such as "abc" makes
        // toLong throw NumberFormatException; both reach the catch below.
        val id = context.parameters["id"]?.toLong() ?: throw InvalidRequestException()
        val message = ReachDatabase.getInstance().queueMessageDao().getByPublicId(id)
            ?: throw InvalidRequestException(requireServiceContext().getString(R.string.http_server_message_is_not_found))

        context.respond(message.getApiStatus())
    } catch (ex: Exception) {
        context.respond(
            processException(ex)
        )
    }
}
