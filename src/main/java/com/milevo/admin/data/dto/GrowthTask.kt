/*
 * Holds one growth task decoded by kotlinx.serialization, mapping the JSON keys task_code and
 * task_desc onto camelCase properties.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, missing JSON keys decode as empty strings, zero or false
 * instead of raising an error.
 */
@Serializable
data class GrowthTask(
    @SerialName("task_code") val taskCode: String = "",
    val title: String = "",
    val description: String = "",
    @SerialName("task_desc") val taskDesc: String = "",
    val credit: Long = 0L,
    val energy: Long = 0L,
    val target: Long = 0L,
    val current: Long = 0L,
    val claimable: Boolean = false,
    val claimed: Boolean = false
)
