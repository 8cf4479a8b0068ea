/*
 * Chooses the body of the auth start request. Protocols whose start is not a POST get None, and
 * the others get a JSON object with the channel key. A zcode channel whose realm maps to no
 * station gets Unsupported instead.
 */
package com.milevo.admin.data.authflow

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 发起请求体：GET 协议无体；POST 协议带 JSON；渠道要素不足时不可发起。 */
sealed interface AuthStartBody {
    data object None : AuthStartBody
    data class Json(val raw: String) : AuthStartBody
    data class Unsupported(val reason: String) : AuthStartBody
}

/** 按协议与渠道要素生成发起请求体。 */
object AuthFlowStartBodies {

    fun build(protocol: AuthProtocol, channel: AuthChannelRef): AuthStartBody {
        if (!protocol.startIsPost) return AuthStartBody.None
        // A blank realm counts as absent, so it is neither sent nor used to pick a station.
        val realm = channel.realm?.takeIf { it.isNotBlank() }
        return when (protocol) {
            AuthProtocol.ZCodeOAuth -> {
                // zcode 按 realm 选站点；realm 不是 global / cn 时无法发起。
                val station = ZcodeStations.providerForRealm(realm)
                    ?: return AuthStartBody.Unsupported("zcode 渠道缺少站点（realm）：${channel.key}")
                AuthStartBody.Json(buildJsonObject { put("channel", channel.key); put("provider", station) }.toString())
            }
            else -> AuthStartBody.Json(
                buildJsonObject {
                    put("channel", channel.key)
                    // For example, key "c" with no realm gives {"channel":"c"}.
                    if (realm != null) put("realm", realm)
                }.toString(),
            )
        }
    }
}
