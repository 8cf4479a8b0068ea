package com.milevo.admin.data.auth

/** 已保存的连接（API Key 已解密）。 */
data class StoredConnection(
    val profile: ConnectionProfile,
    val apiKey: String,
)
