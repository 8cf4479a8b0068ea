package com.milevo.admin.data

/** 用 decoder 解析响应正文（由 fetchWithPolicy 在协程中调用） */
internal fun <T> fetchWithPolicyDecode(decoder: (String) -> T, raw: String): T = decoder(raw)
