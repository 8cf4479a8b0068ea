package com.milevo.admin.data.authflow

/**
 * provider → 官方协议族的派发。
 *
 * 纯函数、无 IO。输入为 provider 字符串（trim + lowercase 后比较）。
 */
object AuthProtocols {

    /** 返回 provider 对应的协议族；无官方添加协议返回 null。 */
    fun forProvider(provider: String): AuthProtocol? = when (provider.trim().lowercase()) {
        "workbuddy" -> AuthProtocol.WorkBuddyDevice
        "minimax" -> AuthProtocol.MiniMaxDevice
        "zcode" -> AuthProtocol.ZCodeOAuth
        "qoder" -> AuthProtocol.QoderCallback
        "qianwen" -> AuthProtocol.QianwenCallback
        else -> null
    }
}
