/*
 * Turns account runtime flags into one of four visual statuses, then maps that status to a pill
 * tone, label resource and colours. It also formats credits, counts, durations and backend
 * timestamps, and filters, groups and counts account lists. Filtering, channel grouping and
 * channel chip options all follow one rule: registered channels come in registry order, and
 * unregistered or blank channels fold into the "__other__" sentinel unless the registry is null.
 * Ownership parsing feeds both the ownership filter and the private-owner grouping. Nothing here
 * keeps state, but friendlyTimeText reads the current device date.
 */
package com.milevo.admin.ui

import androidx.compose.ui.graphics.Color
import com.milevo.admin.R
import com.milevo.admin.data.dto.AccountStatus
import com.milevo.admin.data.dto.ChannelCapabilities
import com.milevo.admin.data.dto.ChannelRegistry
import com.milevo.admin.data.dto.PortalUserView
import com.milevo.admin.data.dto.takeIfNotGoZeroTime
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.theme.amber
import com.milevo.admin.ui.theme.arrayCooling
import com.milevo.admin.ui.theme.arrayDisabled
import com.milevo.admin.ui.theme.arrayHealthy
import com.milevo.admin.ui.theme.arrayPaused
import com.milevo.admin.ui.theme.danger
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.teal
import java.util.Calendar
import java.util.Locale

/**
 * 将账号运行态收敛为 UI 统一的四色视觉状态；停用优先于暂停，暂停优先于冷却。
 */
internal fun AccountStatus.visualStatus(): AccountVisualStatus = when {
    // The flags can be true together, so branch order alone decides the result; for example,
    // paused and cooling both true gives Paused.
    disabled -> AccountVisualStatus.Disabled
    paused   -> AccountVisualStatus.Paused
    cooling  -> AccountVisualStatus.Cooling
    else     -> AccountVisualStatus.Healthy
}

/** 状态 → 胶囊色调 */
internal fun AccountVisualStatus.pillKind(): PillKind = when (this) {
    // There is no else branch, so adding an AccountVisualStatus value breaks compilation here and
    // in the sibling mappings until the new value is mapped.
    AccountVisualStatus.Healthy  -> PillKind.Good
    AccountVisualStatus.Cooling  -> PillKind.Warn
    AccountVisualStatus.Paused   -> PillKind.Neutral
    AccountVisualStatus.Disabled -> PillKind.Danger
}

/** 状态标签资源 */
internal fun AccountVisualStatus.labelRes(): Int = when (this) {
    AccountVisualStatus.Healthy  -> R.string.status_healthy
    AccountVisualStatus.Cooling  -> R.string.status_cooling
    AccountVisualStatus.Paused   -> R.string.status_paused
    AccountVisualStatus.Disabled -> R.string.status_disabled
}

/** 状态强调色 */
internal fun AccountVisualStatus.accentColor(): Color = when (this) {
    AccountVisualStatus.Healthy  -> teal
    AccountVisualStatus.Cooling  -> amber
    AccountVisualStatus.Paused   -> secondary
    AccountVisualStatus.Disabled -> danger
}

/** 状态阵列格色 */
internal fun AccountVisualStatus.arrayColor(): Color = when (this) {
    AccountVisualStatus.Healthy  -> arrayHealthy
    AccountVisualStatus.Cooling  -> arrayCooling
    AccountVisualStatus.Paused   -> arrayPaused
    AccountVisualStatus.Disabled -> arrayDisabled
}

// ── Credits ──────────────────────────────────────────────────────────────────

/**
 * 额度百分比（0..100）；总量为 null 或 <= 0 时返回 null。
 */
internal fun creditPercent(credits: Long, creditsTotal: Long?): Int? {
    // A null total and a total <= 0 both become null here, so the unlimited sentinel -1 also
    // yields no percent.
    val total = creditsTotal?.takeIf { it > 0 } ?: return null
    // Multiplying before dividing keeps integer precision: 250 of 1000 gives 25000 / 1000 = 25.
    // Credits above the total clamp to 100, and negative credits clamp to 0.
    return (credits * 100 / total).toInt().coerceIn(0, 100)
}

/**
 * -1 is the only value treated as unlimited; creditPercent returns null for it because it is not
 * positive.
 */
internal fun isUnlimitedCredits(creditsTotal: Long?): Boolean = creditsTotal == -1L

/** 1234567 → "1,234,567" */
internal fun formatCount(value: Long): String {
    val negative = value < 0
    // Digits are grouped without the sign, and the sign is added back at the end.
    val digits = value.absoluteValue().toString()
    val out = StringBuilder()
    digits.forEachIndexed { i, c ->
        if (i > 0 && (digits.length - i) % 3 == 0) out.append(',')
        out.append(c)
    }
    return if (negative) "-$out" else out.toString()
}

private fun Long.absoluteValue(): Long = kotlin.math.abs(this)

// ── RFC3339 本地解析 ─────────────────────────────────────────────────────────
private val RFC3339_PREFIX = Regex("""^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2})(?::(\d{2}))?""")

/**
 * 把后端 ISO8601 源字符串解析为本地墙钟部件（忽略偏移，按源串时分呈现）。
 * 对 Go 零值返回 null；解析不出也返回 null。
 */
internal fun String?.wallClock(): WallClock? {
    // A Go zero-value timestamp is rejected before any parsing.
    val raw = this.takeIfNotGoZeroTime() ?: return null
    val m = RFC3339_PREFIX.find(raw) ?: return null
    // A return inside an argument exits wallClock itself with null. An absent seconds group gives
    // an empty string, which becomes a null second.
    return WallClock(
        year = m.groupValues[1].toIntOrNull() ?: return null,
        month = m.groupValues[2].toIntOrNull() ?: return null,
        day = m.groupValues[3].toIntOrNull() ?: return null,
        hour = m.groupValues[4].toIntOrNull() ?: return null,
        minute = m.groupValues[5].toIntOrNull() ?: return null,
        second = m.groupValues[6].takeIf { it.isNotEmpty() }?.toIntOrNull(),
    )
}

/** 时分 "HH:mm"。 */
internal fun String?.clockText(): String? = wallClock()?.let {
    "%02d:%02d".format(Locale.ROOT, it.hour, it.minute)
}

/** 时分秒 "HH:mm:ss"（秒缺失按 00）。 */
internal fun String?.clockSecondsText(): String? = wallClock()?.let {
    "%02d:%02d:%02d".format(Locale.ROOT, it.hour, it.minute, it.second ?: 0)
}

/**
 * 人类可读时间：今天 → "今天 HH:mm"；否则 "MM-DD HH:mm"。
 * 零值 / 无法解析 → null。
 */
internal fun String?.friendlyTimeText(): String? {
    val wc = wallClock() ?: return null
    // The device's current date in its default zone is compared with the source string's own date,
    // which has no offset applied, so a time near midnight can fall on a different day than a
    // zone-converted value would.
    val now = Calendar.getInstance()
    // Calendar.MONTH counts from 0, so 1 is added before comparing with the 1-based parsed month.
    val isToday = now.get(Calendar.YEAR) == wc.year
            && (now.get(Calendar.MONTH) + 1) == wc.month
            && now.get(Calendar.DAY_OF_MONTH) == wc.day
    val hhmm = "%02d:%02d".format(Locale.ROOT, wc.hour, wc.minute)
    // For example, 09:05 today gives "今天 09:05", while the same time on another day gives "MM-DD
    // 09:05" with zero-padded month and day.
    return if (isToday) "今天 $hhmm"
    else "%02d-%02d %s".format(Locale.ROOT, wc.month, wc.day, hhmm)
}

/** 延迟 ms → "0.9" / "12840"（>=1000ms 显示秒保留 1 位小数，否则整数 ms）。 */
internal fun formatDuration(ms: Long): String =
    if (ms >= 1000L) "%.1f".format(Locale.ROOT, ms / 1000.0) else ms.toString()

/** 单个通道当前启用能力 → 本地化标签。 */
internal fun ChannelCapabilities.enabledLabels(): List<Int> = buildList {
    // Label order comes from these checks, not from the input, so the chat label always comes
    // first when chat is enabled.
    if (chat) add(R.string.det_caps_chat)
    if (balance) add(R.string.det_caps_balance)
    if (checkin) add(R.string.det_caps_checkin)
    if (tasks) add(R.string.det_caps_tasks)
    if (travel) add(R.string.det_caps_travel)
    if (keepalive) add(R.string.det_caps_keepalive)
}

// ── 过滤 / 分组 / 计数 ───────────────────────────────────────────────────────

/** 用户专属 owner 中 uid 的前缀形态 `portal-<uid>`。 */
private const val PORTAL_OWNER_PREFIX = "portal-"

/**
 * owner 解析：null / 空白 → AdminPool；其余一律 PortalPrivate，
 * 形如 `portal-<uid>` 且 uid 非空白时取出 uid，rawOwner 保留原串。
 */
internal fun String?.parseAccountOwnership(): AccountOwnership {
    // Null, empty and whitespace-only owners all count as the admin pool.
    val raw = this?.takeIf { it.isNotBlank() }
        ?: return AccountOwnership(kind = OwnershipKind.AdminPool, uid = null, rawOwner = null)
    // A non-blank owner is always PortalPrivate, even without the prefix. "portal-42" gives uid
    // "42"; "portal-" and "team-x" both give a null uid and keep the raw string.
    val uid = if (raw.startsWith(PORTAL_OWNER_PREFIX)) {
        raw.removePrefix(PORTAL_OWNER_PREFIX).takeIf { it.isNotBlank() }
    } else {
        null
    }
    return AccountOwnership(kind = OwnershipKind.PortalPrivate, uid = uid, rawOwner = raw)
}

/** 账号归属，见 [parseAccountOwnership]。 */
internal fun AccountStatus.ownership(): AccountOwnership = owner.parseAccountOwnership()

/**
 * 归属 chip 过滤匹配：All 恒真；PortalPrivate 仅用户专属；AdminPool 仅系统/admin。
 * 与 [parseAccountOwnership] 共用同一判别，UI 不自带规则。
 */
internal fun AccountStatus.matchesOwnership(filter: OwnershipFilter): Boolean = when (filter) {
    // ownership() parses the owner string again on each call; nothing is cached.
    OwnershipFilter.All -> true
    OwnershipFilter.AdminPool -> ownership().kind == OwnershipKind.AdminPool
    OwnershipFilter.PortalPrivate -> ownership().kind == OwnershipKind.PortalPrivate
}

/** 「其他」通道哨兵键与展示名。 */
private const val OTHER_KEY = "__other__"
/**
 * Shared by channel groups and channel options, so both show the same label for the sentinel.
 */
private const val OTHER_LABEL = "其他"

/**
 * 字符串化 uid 的数值序，用于 [groupByPrivateOwner] 的 uid 分组排序。
 * 双方皆可解析为 Long 时按数值小→大；一方可解析另一方不可 → 可解析者在前；皆不可 → 字典序稳定。
 */
private val UID_ORDER = Comparator<Map.Entry<String, List<AccountStatus>>> { a, b ->
    val na = a.key.toLongOrNull(); val nb = b.key.toLongOrNull()
    // Example keys "10", "2" and "abc" sort as 2, 10, abc: numeric keys compare by value and come
    // before non-numeric ones.
    when {
        na != null && nb != null -> na.compareTo(nb)
        na != null -> -1                  // 数值键排在非数值键之前
        nb != null -> 1
        else -> a.key.compareTo(b.key)    // 皆非数值 → 字符串稳定序
    }
}

internal fun AccountStatus.matchesStatus(filter: StatusFilter): Boolean = when (filter) {
    StatusFilter.All -> true
    StatusFilter.Healthy -> visualStatus() == AccountVisualStatus.Healthy
    StatusFilter.Cooling -> visualStatus() == AccountVisualStatus.Cooling
    // Inactive covers both Paused and Disabled, matching the inactive bucket in statusCounts.
    StatusFilter.Inactive -> visualStatus() in setOf(AccountVisualStatus.Paused, AccountVisualStatus.Disabled)
}

/**
 * 组合过滤管线 — 关键词 × 状态 × 通道 × 归属，取交集。
 * [channel] 为多选的通道 key 集合（空集 = 不限），含 `__other__` 哨兵。
 */
internal fun filterAccounts(
    accounts: List<AccountStatus>,
    query: String,
    status: StatusFilter,
    channel: Set<String>,
    ownership: OwnershipFilter,
    registry: ChannelRegistry?,
): List<AccountStatus> = accounts.filter {
    // && short-circuits, so later predicates run only while earlier ones pass.
    matchesQuery(it, query, registry) && it.matchesStatus(status) &&
        matchesChannel(it, channel, registry) && it.matchesOwnership(ownership)
}

/** 关键词匹配：昵称 / uid / 通道 key / 通道本地化展示名（忽略大小写）。 */
private fun matchesQuery(a: AccountStatus, query: String, registry: ChannelRegistry?): Boolean {
    // After trimming, a query of only spaces matches everything.
    val q = query.trim()
    if (q.isEmpty()) return true
    // The display name comes from the first registry entry with the same key. It is empty when the
    // registry is null or has no match, and the ifEmpty below then drops it from the search.
    val channelDisplay = registry?.channels?.firstOrNull { it.key == a.channel }?.displayName.orEmpty()
    val haystacks = listOfNotNull(
        a.nickname,
        a.uid,
        a.channel,
        channelDisplay.ifEmpty { null },
    )
    return haystacks.any { it.contains(q, ignoreCase = true) }
}

/**
 * 通道多选匹配：空集 = 不限。[registry] 为 null 时仅当账户通道（非空白）在已选集合内才命中；
 * 否则已注册通道按自身 key 匹配，未注册或空通道按 `__other__` 哨兵匹配。
 */
private fun matchesChannel(
    a: AccountStatus,
    selected: Set<String>,
    registry: ChannelRegistry?,
): Boolean {
    if (selected.isEmpty()) return true
    // A blank channel becomes null here, so it can only match through the sentinel branch.
    val ch = a.channel?.takeIf { it.isNotBlank() }
    if (registry == null) {
        // With no registry there is no "other" bucket, so accounts with a blank channel never
        // match a non-empty selection.
        return ch != null && selected.contains(ch)
    }
    val registered = registry.channels.map { it.key }.toSet()
    // With selection {"__other__"}, an account on unregistered channel "x" matches, while one on
    // registered channel "a" matches only if "a" is selected.
    return if (ch != null && ch in registered) ch in selected else OTHER_KEY in selected
}

/**
 * 四档计数（健康/冷却/不活跃=暂停+停用），按本地账户列表的运行态统计。
 */
internal fun statusCounts(accounts: List<AccountStatus>): StatusCounts {
    var healthy = 0
    var cooling = 0
    var inactive = 0
    for (a in accounts) {
        when (a.visualStatus()) {
            AccountVisualStatus.Healthy  -> healthy++
            AccountVisualStatus.Cooling  -> cooling++
            AccountVisualStatus.Paused,
            AccountVisualStatus.Disabled -> inactive++
        }
    }
    // total counts every account, so it always equals healthy + cooling + inactive.
    return StatusCounts(total = accounts.size, healthy = healthy, cooling = cooling, inactive = inactive)
}

/**
 * 按账户 `channel` 分组。注册通道按注册顺序成组（展示名空白时退回 key），组内保留原顺序。
 * [registry] 为 null 时未知通道按 key 排序、大写展示，空通道归「其他」；
 * 否则未注册通道与空通道一并归「其他」。「其他」恒置末。
 */
internal fun groupByChannel(accounts: List<AccountStatus>, registry: ChannelRegistry?): List<ChannelGroup> {
    // An empty list returns at once, which also means no "other" group is produced.
    if (accounts.isEmpty()) return emptyList()
    // null / 空白 channel 以 "" 为键
    val byKey = LinkedHashMap<String, MutableList<AccountStatus>>()
    // LinkedHashMap keeps keys in first-seen order and accounts in input order within each key.
    accounts.forEach { account ->
        val key = account.channel?.takeIf { it.isNotBlank() } ?: ""
        byKey.getOrPut(key) { mutableListOf() }.add(account)
    }
    val grouped = mutableListOf<ChannelGroup>()
    val registryChannels = registry?.channels.orEmpty()
    val consumed = mutableSetOf<String>()
    // Registered channels with no accounts are skipped, so empty groups never appear.
    registryChannels.forEach { ch ->
        val list = byKey[ch.key] ?: return@forEach
        consumed += ch.key
        grouped += ChannelGroup(
            key = ch.key,
            label = ch.displayName.takeIf { it.isNotBlank() } ?: ch.key,
            realm = ch.realm?.takeIf { it.isNotBlank() },
            accounts = list,
        )
    }
    // 未注册的非空通道键
    val unknown = byKey.filterKeys { it.isNotEmpty() && it !in consumed }
    // Holds accounts whose channel was null or blank, collected under the "" key.
    val blank: List<AccountStatus> = byKey[""] ?: emptyList()
    if (registry == null) {
        // Without a registry, unknown channels each get their own group, sorted by key and
        // labelled in upper case, before the "other" group.
        unknown.entries.sortedBy { it.key }.forEach { (key, list) ->
            grouped += ChannelGroup(key = key, label = key.uppercase(), realm = null, accounts = list)
        }
        if (blank.isNotEmpty()) {
            grouped += ChannelGroup(key = OTHER_KEY, label = OTHER_LABEL, realm = null, accounts = blank)
        }
        return grouped
    }
    // Unregistered channels merge in first-seen key order, and blank-channel accounts are appended
    // last.
    val others = unknown.values.flatten() + blank
    if (others.isNotEmpty()) {
        grouped += ChannelGroup(key = OTHER_KEY, label = OTHER_LABEL, realm = null, accounts = others)
    }
    return grouped
}

/**
 * 通道 chip 选项：先列注册通道（展示名空白时退回 key）。
 * [registry] 为 null 时追加账户中出现的通道 key（排序、大写展示）；
 * 否则仅当存在未注册通道或空通道账户时追加「其他」`__other__` 哨兵项。
 */
internal fun channelOptions(registry: ChannelRegistry?, accounts: List<AccountStatus>): List<ChannelOption> {
    val options = mutableListOf<ChannelOption>()
    val registryChannels = registry?.channels.orEmpty()
    // Unlike groupByChannel, every registered channel becomes an option even if no account uses
    // it.
    registryChannels.forEach { ch ->
        options += ChannelOption(
            key = ch.key,
            label = ch.displayName.takeIf { it.isNotBlank() } ?: ch.key,
        )
    }
    val registeredKeys = registryChannels.map { it.key }.toSet()
    // Distinct and sorted, so the order of options does not depend on account order.
    val unknownKeys = accounts.mapNotNull { it.channel?.takeIf { c -> c.isNotBlank() } }
        .filter { it !in registeredKeys }.distinct().sorted()
    val hasNullChan = accounts.any { it.channel.isNullOrBlank() }
    // Without a registry, unknown keys become their own options; accounts with a blank channel add
    // no option in this case.
    if (registry == null) {
        unknownKeys.forEach { options += ChannelOption(key = it, label = it.uppercase()) }
    } else if (unknownKeys.isNotEmpty() || hasNullChan) {
        // 未注册 channel 键 + 空通道 → 并入「其他」哨兵项（与 groupByChannel 同收敛）
        options += ChannelOption(key = OTHER_KEY, label = OTHER_LABEL)
    }
    return options
}

/**
 * 把用户专属账号按 owner 聚合：有 uid 的按 uid 分组（数值序），
 * 无 uid 的按原始 owner 串分组（字典序）并排在后面。
 */
internal fun groupByPrivateOwner(accounts: List<AccountStatus>): List<PrivateOwnerGroup> {
    // Uid groups are collected in first-seen order and sorted afterwards by UID_ORDER. Fallback
    // groups use a sorted map, so they come out in string order.
    val byKey = LinkedHashMap<String, MutableList<AccountStatus>>()
    val byFallback = sortedMapOf<String, MutableList<AccountStatus>>()
    accounts.forEach { a ->
        val own = a.ownership()
        // Admin-pool accounts are skipped and never appear in any group.
        if (own.kind != OwnershipKind.PortalPrivate) return@forEach
        val key = own.uid
        if (key != null) {
            byKey.getOrPut(key) { mutableListOf() }.add(a)
        } else {
            // rawOwner is set for every PortalPrivate result; orEmpty only satisfies the nullable
            // type.
            byFallback.getOrPut(own.rawOwner.orEmpty()) { mutableListOf() }.add(a)
        }
    }
    // All uid groups come before all fallback groups. A group's owner is taken from its first
    // account.
    return buildList {
        // 数值键升序（uid 1,2,10 顺延，非字典序 1,10,2）；非数值键串序兜底
        byKey.entries.sortedWith(UID_ORDER).forEach { (key, list) ->
            add(PrivateOwnerGroup(uid = key, owner = list.first().owner, accounts = list))
        }
        byFallback.forEach { (ownerStr, list) ->
            add(PrivateOwnerGroup(uid = null, owner = ownerStr, accounts = list))
        }
    }
}

/**
 * 用户列表 → 字符串化 uid 到去空白名字的索引；uid <= 0 或名字为空的条目跳过，同键后者覆盖。
 */
internal fun portalNameByUid(users: List<PortalUserView>): Map<String, String> = buildMap {
    users.forEach { u ->
        val uid = u.uid.takeIf { it > 0 }?.toString() ?: return@forEach
        val name = u.name.trim()
        // Names that are empty after trimming are skipped; when a uid repeats, the later user's
        // name wins.
        if (name.isNotEmpty()) put(uid, name)
    }
}

/**
 * 归属过滤非 All 且没有任何账号匹配该归属时为 true。
 */
internal fun ownershipFilterIsEmpty(accounts: List<AccountStatus>, ownership: OwnershipFilter): Boolean =
    ownership != OwnershipFilter.All && accounts.none { it.matchesOwnership(ownership) }
