/*
 * Serves phone-lines URL settings by passing the call to processUrlSettingsPhoneLines, like
 * urlSettingsPhoneLinesAltRoute.
 */
package com.lanlalix.reach.extension.core.api

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.urlSettingsPhoneLinesRoute() {
    processUrlSettingsPhoneLines(context)
}
