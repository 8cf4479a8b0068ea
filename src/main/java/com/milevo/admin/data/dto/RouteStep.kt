package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

// 路由轨迹 — 单步：调用了谁、为何
@Serializable
data class RouteStep(
    val uid8: String = "",
    val nick: String? = null,
    val tier: String? = null,
    val reason: String? = null,
)
