/*
 * One serializable run log record: timestamp, channel and text strings.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let decoding succeed when a field is missing.
 */
@Serializable
data class RunLogEntry(
  val ts: String = "",
  val ch: String = "",
  val text: String = "",
)
