/*
 * Serves status URL settings by passing the call to processUrlSettingsStatus, like
 * urlSettingsStatusRoute.
 */
package com.lanlalix.reach.extension.core.api

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.urlSettingsStatusAltRoute() {
    processUrlSettingsStatus(context)
}
