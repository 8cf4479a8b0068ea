package com.milevo.admin.data

import com.milevo.admin.data.dto.TaskQueueRunRequest

/** 发起「运行任务队列」(POST tasks/run_queue) 请求：endpoint+认证+JSON 正文，允许空响应 */
internal suspend fun PanelRepository.runTaskQueueRequest(
    endpoint: PanelApi.Endpoint,
    token: String,
    concurrency: Int,
    growth: Boolean,
): PanelResult<String> =
    api.post(endpoint, token, "/panel/api/tasks/run_queue",
        body = encodeBody(TaskQueueRunRequest.serializer(), TaskQueueRunRequest(concurrency, growth)),
        allowEmptyOk = true)
