/*
 * Turns a filled person form into a portal-user creation request on the session, passing name,
 * budget, limits and models through unchanged and returning the session's result.
 */
package com.milevo.admin.ui

import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserCreateResponse
import com.milevo.admin.ui.screen.PersonFormPayload

internal class CreatePersonAction(private val session: AppSession) {
  suspend operator fun invoke(payload: PersonFormPayload): PanelResult<PortalUserCreateResponse> =
    session.createPortalUser(
      name = payload.name,
      budget = payload.budget,
      rpmLimit = payload.rpmLimit,
      maxConcurrent = payload.maxConcurrent,
      models = payload.models,
    )
}
