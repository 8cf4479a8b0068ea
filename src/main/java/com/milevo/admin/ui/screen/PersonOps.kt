package com.milevo.admin.ui.screen

import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserOpResponse
import com.milevo.admin.data.dto.PortalUserResetResponse

/** Per-row handlers for the actions on a person. */
data class PersonOps(
    val resetKey: suspend (Long) -> PanelResult<PortalUserResetResponse?>,
    val setDisabled: suspend (Long, Boolean) -> PanelResult<PortalUserOpResponse?>,
    val rename: suspend (Long, String) -> PanelResult<PortalUserOpResponse?>,
    val updateBudget: suspend (Long, Double) -> PanelResult<PortalUserOpResponse?>,
    val updateLimits: suspend (Long, Int, Int) -> PanelResult<PortalUserOpResponse?>,
    val delete: suspend (Long) -> PanelResult<PortalUserOpResponse?>,
)
