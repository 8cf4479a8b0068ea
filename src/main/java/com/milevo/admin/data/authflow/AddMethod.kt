package com.milevo.admin.data.authflow

/**
 * 授权方式的 wire 码
 */
enum class AddMethod(val wire: String) {
    /** `'oauth-device'` —— OAuth 设备码 */
    OAuthDevice("oauth-device"),

    /** `'oauth-web'` —— OAuth 网页回调 */
    OAuthWeb("oauth-web"),

    /** `'json-import'` —— JSON 凭据导入 */
    JsonImport("json-import"),

    /** `'url-paste'` —— 粘贴地址 */
    UrlPaste("url-paste"),

    /** `'guide-page'` —— 引导页 */
    GuidePage("guide-page");

    companion object {
        /**
         * Keyed by the wire codes, which are all lowercase, so parse trims and lowercases first: "
         * OAuth-Web " resolves to OAuthWeb.
         */
        private val BY_WIRE: Map<String, AddMethod> = entries.associateBy { it.wire }

        /** 解析单个 wire 码（去空白、不区分大小写）；未知返回 null */
        fun parse(wire: String?): AddMethod? = wire?.trim()?.lowercase()?.let { BY_WIRE[it] }

        /** 解析 wire 码列表（保留顺序，跳过未知码） */
        fun parseAll(values: List<String>): List<AddMethod> =
            values.mapNotNull { parse(it) }
    }
}
