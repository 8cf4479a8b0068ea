package com.milevo.admin.data

import com.milevo.admin.data.authflow.AuthDispatch
import com.milevo.admin.data.authflow.AuthStartBody

/**
 * 启动一个登录会话（POST/GET 由协议决定）。
 */
internal suspend fun PanelRepository.startAuthFlowRequest(
    endpoint: PanelApi.Endpoint,
    token: String,
    dispatch: AuthDispatch,
): PanelResult<String> {
    // Casting throws ClassCastException unless the dispatch is Supported.
    val d = dispatch as AuthDispatch.Supported   // 调用方保证为 Supported
    return if (d.protocol.startIsPost)
        // Non-Json start bodies pass null as the POST body.
        api.post(endpoint, token, d.protocol.startPath, (d.startBody as? AuthStartBody.Json)?.raw)
    else api.get(endpoint, token, d.protocol.startPath)
}
