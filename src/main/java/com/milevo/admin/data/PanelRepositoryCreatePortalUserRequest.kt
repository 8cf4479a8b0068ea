package com.milevo.admin.data

import com.milevo.admin.data.dto.PortalUserCreateRequest
import com.milevo.admin.data.dto.bareModelName

/** 发起「创建门户用户」(POST /portal/users) 请求：endpoint+认证+JSON 正文 */
internal suspend fun PanelRepository.createPortalUserRequest(
    endpoint: PanelApi.Endpoint,
    token: String,
    name: String,
    budget: Double?,
    rpmLimit: Int?,
    maxConcurrent: Int?,
    models: List<String>?,
): PanelResult<String> =
    api.post(endpoint, token, "/panel/api/portal/users",
        body = encodeBody(
            PortalUserCreateRequest.serializer(),
            PortalUserCreateRequest(
                name = name,
                dailyBudgetUsd = budget,
                rpmLimit = rpmLimit,
                maxConcurrent = maxConcurrent,
                allowedModels = models?.map { bareModelName(it) },   // 转为 bare 模型名
            ),
        ))
