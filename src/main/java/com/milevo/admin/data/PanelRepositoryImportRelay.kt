package com.milevo.admin.data

import com.milevo.admin.data.dto.RelayImportRequest

/** 发起「中转导入」(POST accounts/relay-import) 请求：endpoint+认证+JSON 正文 */
internal suspend fun PanelRepository.importRelayRequest(
    endpoint: PanelApi.Endpoint,
    token: String,
    base: String,
    key: String,
): PanelResult<String> =
    api.post(endpoint, token, "/panel/api/accounts/relay-import",
        body = encodeBody(RelayImportRequest.serializer(), RelayImportRequest(base, key)))
