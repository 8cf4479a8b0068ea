package com.milevo.admin.data.authflow

/**
 * zcode 站点换算：global→`zai`，cn→`bigmodel`。
 *
 * 只提供「realm ↔ 站点 provider」的纯函数换算。
 */
object ZcodeStations {

    /** realm（`global`/`cn`）换算出站点 provider；其它 realm 返回 null。 */
    fun providerForRealm(realm: String?): String? = when (realm?.trim()?.lowercase()) {
        "cn" -> "bigmodel"
        "global" -> "zai"
        else -> null
    }

    /** 站点 provider（`zai`/`bigmodel`）反查其 realm；其它 provider 返回 null。 */
    fun realmForProvider(provider: String?): String? = when (provider?.trim()?.lowercase()) {
        "zai" -> "global"
        "bigmodel" -> "cn"
        else -> null
    }
}
