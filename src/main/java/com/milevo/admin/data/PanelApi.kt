/*
 * Sends HTTP requests to the panel over HttpURLConnection and turns every outcome into a
 * PanelResult that carries the raw body text. get, post and getPublic all go through request.
 * request runs on the IO dispatcher, adds the key header only when a key is given, and maps each
 * status code to a PanelError kind. envelopeMessage pulls the server's error text out of the JSON
 * envelope for non-2xx replies. buildUrl joins the base URL, the path and the encoded query, and
 * UpdateClient uses it too. panelJson is the shared lenient decoder.
 */
package com.milevo.admin.data

import com.milevo.admin.data.dto.PanelErrorEnvelope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** 全局 JSON 配置：容忍后端新增字段。 */
val panelJson: Json = Json {
    // Fields the backend adds and these classes lack are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    // Null properties are left out when encoding, and absent nullable fields decode as null even
    // without a default.
    explicitNulls = false
    // A JSON null for a non-null property with a default, or an unknown enum value, decodes as
    // that default.
    coerceInputValues = true
}

/**
 * 面板 HTTP 客户端（HttpURLConnection）。密钥放在 [KEY_HEADER] 请求头里；
 * IOException → [PanelError.NetworkError]，401/403 → [PanelError.AuthInvalid]，
 * 其余非 2xx → [PanelError.ServerError]（message 取自 `{ok, error}` 信封），2xx → 原始 body。
 */
class PanelApi(private val timeoutMs: Int = 15_000) {

    /** 连接目标：档案里的 baseUrl。 */
    data class Endpoint(val baseUrl: String)

    /**
     * GET 需鉴权端点。[public] 为真的端点不带密钥也可访问，
     * 其 401/403 是服务端的拒绝（[PanelError.ServerError]），不代表密钥失效。
     */
    suspend fun get(
        endpoint: Endpoint,
        apiKey: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        public: Boolean = false,
    ): PanelResult<String> = request("GET", endpoint, path, query, apiKey, null, public, false)

    /** POST；[body] 为 null 时发空体。[allowEmptyOk] 为真时 2xx 空 body 视为 `{}`。 */
    suspend fun post(
        endpoint: Endpoint,
        apiKey: String,
        path: String,
        body: String? = null,
        public: Boolean = false,
        allowEmptyOk: Boolean = false,
    ): PanelResult<String> = request("POST", endpoint, path, emptyList(), apiKey, body, public, allowEmptyOk)

    /** 不带密钥的 GET（公开轮询）。 */
    suspend fun getPublic(
        endpoint: Endpoint,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
    ): PanelResult<String> = request("GET", endpoint, path, query, null, null, true, false)

    private suspend fun request(
        method: String,
        endpoint: Endpoint,
        path: String,
        query: List<Pair<String, String>>,
        apiKey: String?,
        body: String?,
        public: Boolean,
        allowEmptyOk: Boolean,
    ): PanelResult<String> = withContext(Dispatchers.IO) {
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it also
            // ends as NetworkError.
            val conn = URL(buildUrl(endpoint.baseUrl, path, query)).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.setRequestProperty("Accept", "application/json")
                // apiKey is null only on the getPublic path.
                if (apiKey != null) conn.setRequestProperty(KEY_HEADER, apiKey)
                if (method == "POST") {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // A null body writes zero bytes, and it is written before responseCode sends
                    // the request.
                    conn.outputStream.use { it.write((body ?: "").toByteArray(Charsets.UTF_8)) }
                }
                // Reading responseCode performs the request, and a connect failure or timeout
                // throws IOException here.
                val code = conn.responseCode
                // errorStream can be null when there is no error body, so the read below falls
                // back to an empty string.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                when {
                    code in 200..299 -> when {
                        text.isNotBlank() -> PanelResult.Ok(text)
                        // For example, a POST with allowEmptyOk that gets a 2xx reply with an
                        // empty body yields Ok("{}").
                        allowEmptyOk -> PanelResult.Ok("{}")
                        else -> PanelResult.Err(PanelError.BadResponse("空响应"))
                    }
                    (code == 401 || code == 403) && !public -> PanelResult.Err(PanelError.AuthInvalid(envelopeMessage(text)))
                    else -> PanelResult.Err(PanelError.ServerError(code, envelopeMessage(text)))
                }
            } finally {
                // Runs on success, on every returned error and on a thrown exception alike.
                conn.disconnect()
            }
        } catch (e: IOException) {
            // Only IOException is mapped here, and any other exception propagates to the caller.
            PanelResult.Err(PanelError.NetworkError(e.message))
        }
    }

    /**
     * Empty text, non-JSON text or any decode failure gives null, so the error is still built,
     * just without a server message.
     */
    private fun envelopeMessage(text: String): String? = try {
        panelJson.decodeFromString(PanelErrorEnvelope.serializer(), text).error
    } catch (e: Exception) {
        null
    }

    companion object {
        /** 携带面板密钥的请求头。 */
        const val KEY_HEADER = "Master-Key"

        /** 路径拼到 baseUrl 上，不重复斜杠；查询参数按 UTF-8 编码。 */
        fun buildUrl(baseUrl: String, path: String, query: List<Pair<String, String>> = emptyList()): String {
            // Trailing slashes of the base and leading slashes of the path collapse into one, for
            // example "h/" and "/x" give "h/x".
            val base = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
            if (query.isEmpty()) return base
            // URLEncoder uses form encoding, so ("q", "a b") becomes "?q=a+b".
            return base + "?" + query.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }
        }
    }
}
