/*
 * Holds a serializable page of portal users; an absent users field decodes as an empty list.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class PortalUsersPage(
    val users: List<PortalUserView> = emptyList(),
)
