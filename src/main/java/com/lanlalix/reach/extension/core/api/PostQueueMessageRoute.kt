/*
 * Accepts a queue message from the request body, checks the client and hands the message to
 * TextMessageProvider for sending. It replies with an Ok ApiResult and empty text once
 * sendTextMessage returns, and processException converts any exception into the reply.
 */
package com.lanlalix.reach.extension.core.api

import com.lanlalix.reach.extension.HttpService
import com.lanlalix.reach.extension.core.text.TextMessageProvider
import com.lanlalix.reach.library.core.exceptions.InvalidServiceException
import com.lanlalix.reach.library.core.service.enums.ApiResultCodes
import com.lanlalix.reach.library.core.service.models.ApiResult
import com.lanlalix.reach.library.core.service.models.ServiceQueueMessage

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo

internal suspend fun PipelineContext<Unit, ApplicationCall>.postQueueMessageRoute() {
    try {
        context.request.headers.authClient()

        // Without a running HttpService there is no context to send with, so the request fails
        // before the body is read.
        val serviceContext = HttpService.service?.context ?: throw InvalidServiceException()
        // A body that deserializes to null is reported with the same exception type Ktor uses for
        // content it cannot convert, so processException handles both cases alike.
        val queueMessage = context.receiveNullable<ServiceQueueMessage>()
            ?: throw CannotTransformContentToTypeException(typeInfo<ServiceQueueMessage>().kotlinType!!)

        TextMessageProvider.instance.sendTextMessage(serviceContext, queueMessage)

        context.respond(ApiResult(ApiResultCodes.Ok, ""))
    } catch (ex: Exception) {
        context.respond(
            processException(ex)
        )
    }
}
