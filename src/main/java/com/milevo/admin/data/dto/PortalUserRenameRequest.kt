package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/** Request body for renaming a portal user. */
@Serializable
data class PortalUserRenameRequest(
    val name: String,
)
