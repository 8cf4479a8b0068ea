package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * Reply of the trigger-type batch endpoints (checkin_all, travel_all, activity_all,
 * keepalive_all). [started] is false when the panel had nothing to start; [total] counts the
 * accounts the round covers. Every field has a default, so a sparse body still decodes.
 */
@Serializable
data class BatchStartResponse(
    val started: Boolean = false,
    val total: Int = 0,
)
