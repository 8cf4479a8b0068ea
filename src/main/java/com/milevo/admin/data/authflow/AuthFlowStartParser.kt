/*
 * Turns the start reply of each auth protocol into an AuthStart, or null when the reply is not ok
 * or lacks a handle or an authorization address. The WorkBuddy, ZCode and callback protocols
 * decode through typed reply classes and then pass the shared start check. The device protocol is
 * read field by field from the raw JSON object. Decoding exceptions are not caught here and reach
 * the caller.
 */
package com.milevo.admin.data.authflow

import com.milevo.admin.data.dto.CallbackStartResponse
import com.milevo.admin.data.dto.WorkbuddyStartResponse
import com.milevo.admin.data.dto.ZcodeStartResponse
import com.milevo.admin.data.panelJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 发起响应 → [AuthStart]。`ok` 不为真，或缺句柄 / 授权地址时返回 null。
 */
internal object AuthFlowStartParser {

    fun parse(protocol: AuthProtocol, channelKey: String, body: String, json: Json = panelJson): AuthStart? =
        when (protocol) {
            // The WorkBuddy reply carries no expiry, so expiresInSeconds stays null.
            AuthProtocol.WorkBuddyDevice -> json.decodeFromString(WorkbuddyStartResponse.serializer(), body).let {
                start(it.ok, protocol, channelKey, it.state, it.url)
            }
            AuthProtocol.MiniMaxDevice -> parseDevice(json.parseToJsonElement(body).jsonObject, protocol, channelKey)
            AuthProtocol.ZCodeOAuth -> json.decodeFromString(ZcodeStartResponse.serializer(), body).let {
                start(it.ok, protocol, channelKey, it.flowId, it.authorizeUrl, it.expiresIn)
            }
            // Qoder and Qianwen share one callback reply shape, with state as the handle and
            // authUrl as the address.
            AuthProtocol.QoderCallback,
            AuthProtocol.QianwenCallback, -> json.decodeFromString(CallbackStartResponse.serializer(), body).let {
                start(it.ok, protocol, channelKey, it.state, it.authUrl, it.expiresIn)
            }
        }

    private fun start(
        ok: Boolean,
        protocol: AuthProtocol,
        channelKey: String,
        handle: String,
        url: String,
        expiresIn: Int? = null,
    ): AuthStart? {
        // A blank handle or URL rejects the start even when ok is true.
        if (!ok || handle.isBlank() || url.isBlank()) return null
        return AuthStart(protocol, handle, url, expiresInSeconds = expiresIn, channelKey = channelKey)
    }

    /** 设备码响应：state + user_code + verification_uri(_complete)。 */
    private fun parseDevice(obj: JsonObject, protocol: AuthProtocol, channelKey: String): AuthStart? {
        // A JSON null has the content "null", so explicit nulls are treated like blank or absent
        // fields.
        fun text(name: String) = obj[name]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" }
        // Accepts ok as either the boolean true or the string "true", because both have the
        // content "true".
        if (text("ok") != "true") return null
        val handle = text("state") ?: return null
        val complete = text("verification_uri_complete")
        val uri = text("verification_uri")
        // The complete URI is preferred; if only verification_uri is present it becomes the URL,
        // and verificationUriComplete stays null.
        val url = complete ?: uri ?: return null
        // intOrNull turns a non-integer expires_in or interval into null instead of throwing.
        return AuthStart(
            protocol = protocol,
            handle = handle,
            authUrl = url,
            userCode = text("user_code"),
            verificationUri = uri,
            verificationUriComplete = complete,
            expiresInSeconds = obj["expires_in"]?.jsonPrimitive?.intOrNull,
            intervalSeconds = obj["interval"]?.jsonPrimitive?.intOrNull,
            channelKey = channelKey,
        )
    }
}
