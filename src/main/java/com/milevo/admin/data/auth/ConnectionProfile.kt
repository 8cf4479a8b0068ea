package com.milevo.admin.data.auth

import java.net.URI
import java.net.URISyntaxException

data class ConnectionProfile(
    /** Normalized origin the client will talk to, e.g. "http://ip:port". */
    val baseUrl: String,
    /** True when the profile is reached over cleartext (`http://`). */
    val isPlaintext: Boolean,
    /** User-facing label; falls back to the host for unnamed profiles. */
    val name: String,
) {
    companion object {
        private val ALLOWED_SCHEMES = setOf("http", "https")
        private val SCHEME_REGEX = Regex("")

        /**
         * Parse and normalize whatever the admin typed. Accepts `http`/`https`
         * only and refuses userinfo, query and fragment.
         *
         * This is a parser, not a validator of reachability.
         */
        fun fromUserInput(raw: String, name: String? = null): ConnectionProfile {
            val candidate = raw.trim()
            require(candidate.isNotEmpty()) { "请输入服务器地址" }
            val inputScheme = SCHEME_REGEX.find(candidate)?.groupValues?.getOrNull(1)?.lowercase()
            inputScheme?.let { scheme ->
                // java.net.URI parses an arbitrary scheme as an *opaque* URI
                // (no host/path), which would surface below as a misleading
                // "missing host". Name the actual problem instead.
                require(scheme in ALLOWED_SCHEMES) { "仅支持 http:// 与 https:// 地址" }
            }
            // A bare "host:port" parses as an opaque URI with an unknown scheme;
            // prepending http:// forces authority-based parsing.
            val normalizedInput = if (inputScheme == null) "http://$candidate" else candidate
            val uri = try {
                URI(normalizedInput)
            } catch (_: URISyntaxException) {
                throw IllegalArgumentException("地址格式不正确，请检查后重试")
            }
            val scheme = uri.scheme?.lowercase()
            require(scheme != null && scheme in ALLOWED_SCHEMES) { "仅支持 http:// 与 https:// 地址" }
            val host = uri.host
            require(!host.isNullOrBlank()) { "地址缺少主机名" }
            require(uri.userInfo == null) { "地址不能包含用户名或密码" }
            require(uri.query == null && uri.fragment == null) { "地址不能带查询参数或锚点" }
            val path = uri.path.orEmpty().removeSuffix("/panel")
            val port = if (uri.port == -1) null else uri.port
            // Reassemble so the stored origin is the canonical form the client uses.
            val baseUrl = buildString {
                append(scheme).append("://").append(host)
                if (port != null) append(':').append(port)
                append(path)
            }
            return ConnectionProfile(
                baseUrl = baseUrl,
                isPlaintext = scheme == "http",
                name = name?.trim()?.takeIf { it.isNotEmpty() } ?: host,
            )
        }
    }
}
