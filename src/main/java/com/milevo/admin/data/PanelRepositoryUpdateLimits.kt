package com.milevo.admin.data

import com.milevo.admin.data.dto.PortalUserLimitsRequest

/** 发起「改限额速率」(POST portal/users/{uid}/limits) 请求：endpoint+认证+JSON 正文 */
internal suspend fun PanelRepository.updateLimitsRequest(
    endpoint: PanelApi.Endpoint,
    token: String,
    uid: Long,
    rpmLimit: Int,
    maxConcurrent: Int,
): PanelResult<String> =
    api.post(endpoint, token, portalUserPath("/panel/api/portal/users/{uid}/limits", uid),
        body = encodeBody(PortalUserLimitsRequest.serializer(), PortalUserLimitsRequest(rpmLimit, maxConcurrent)))
