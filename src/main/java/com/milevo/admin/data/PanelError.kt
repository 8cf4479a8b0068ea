package com.milevo.admin.data

/** 仓库层错误分类（由 [PanelApi] 与 [PanelRepository] 产出，界面经 asText 转成文案）。 */
sealed interface PanelError {
    /** 本机未保存连接，未发请求。 */
    data object NotConfigured : PanelError

    /** 连接失败、超时等传输层错误。 */
    data class NetworkError(val detail: String? = null) : PanelError

    /** 401/403：密钥无效或无权限。 */
    data class AuthInvalid(val serverMessage: String? = null) : PanelError

    /** 其余非 2xx；[serverMessage] 取自 `{ok, error}` 信封。 */
    data class ServerError(val httpCode: Int, val serverMessage: String? = null) : PanelError

    /** 响应结构不符合契约。 */
    data class BadResponse(val detail: String) : PanelError

    /** 本 App 不支持的操作（例如未知授权协议）。 */
    data class Unsupported(val reason: String) : PanelError
}
