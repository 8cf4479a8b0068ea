package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * 模型目录中的渠道
 * - key: 渠道键
 * - name: 展示名
 * - prefix: 模型 id 前缀
 */
@Serializable
data class ModelCatalogChannel(
    val key: String = "",
    val name: String = "",
    val prefix: String = "",
)
