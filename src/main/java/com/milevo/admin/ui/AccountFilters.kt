package com.milevo.admin.ui

import com.milevo.admin.data.dto.AccountStatus

/** 账号列表的状态 chip：全部 / 健康 / 冷却 / 不活跃（暂停 + 停用）。 */
enum class StatusFilter { All, Healthy, Cooling, Inactive }

/** 四档计数，见 [statusCounts]。 */
data class StatusCounts(val total: Int, val healthy: Int, val cooling: Int, val inactive: Int)

/** 通道 chip 选项：通道 key（或「其他」哨兵）与展示名。 */
data class ChannelOption(val key: String, val label: String)

/** 同一归属用户的专属账号；[uid] 为 null 时按原始 [owner] 串归组。 */
data class PrivateOwnerGroup(val uid: String?, val owner: String?, val accounts: List<AccountStatus>)

/** 后端时间串的墙钟部件（不做时区换算），见 [wallClock]。 */
data class WallClock(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int?,
)
