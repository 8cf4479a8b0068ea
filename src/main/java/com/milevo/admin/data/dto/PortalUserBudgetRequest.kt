package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/** Request body for updating a user's budget */
@Serializable
data class PortalUserBudgetRequest(
    val budget: Double? = null
)
