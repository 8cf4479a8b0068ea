/*
 * Describes each provider's account-add protocol as plain data, so callers branch on entry fields
 * instead of on provider names; AuthProtocols.forProvider picks the entry. Each entry gives a
 * start path and whether it is POST, a poll path, the query name that carries the start handle,
 * whether polling skips the panel cookie, and a local fallback deadline. The two callback
 * protocols use GET and public polling, while the three device or OAuth flows use POST.
 * sessionGoneOn404 is true only for ZCodeOAuth and WorkBuddyDevice.
 */
package com.milevo.admin.data.authflow

/**
 * 各 provider 的官方接入协议（账号添加协议的数据化枚举）。
 *
 * 扩展新协议 = 加一个 entry，下游按 profile 数据派发。
 */
enum class AuthProtocol(
    val startPath: String,
    /** 发起端点是否走 POST。 */
    val startIsPost: Boolean,
    val pollPath: String,
    /** 轮询时 handle 的参数名。 */
    val pollHandleParam: String,
    /** 轮询端点是否无需面板 cookie（Qoder/Qianwen）。 */
    val pollIsPublic: Boolean,
    /** 本地兜底期限（毫秒）。 */
    val deadlineFallbackMs: Long,
    /** 默认轮询间隔（毫秒）。 */
    val defaultPollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
) {
    /** POST：WorkBuddy 设备码。 */
    WorkBuddyDevice(
        startPath = "/panel/api/login/start",
        startIsPost = true,
        pollPath = "/panel/api/login/poll",
        pollHandleParam = "state",
        pollIsPublic = false,
        deadlineFallbackMs = 15 * 60 * 1000L,
    ),

    /** POST：MiniMax OAuth device flow。 */
    MiniMaxDevice(
        startPath = "/panel/api/minimax/start",
        startIsPost = true,
        pollPath = "/panel/api/minimax/status",
        pollHandleParam = "state",
        pollIsPublic = false,
        deadlineFallbackMs = 5 * 60 * 1000L,
    ),

    /** POST：Z.AI OAuth。 */
    ZCodeOAuth(
        startPath = "/panel/api/accounts/zcode-oauth/start",
        startIsPost = true,
        pollPath = "/panel/api/accounts/zcode-oauth/poll",
        pollHandleParam = "flow_id",
        pollIsPublic = false,
        deadlineFallbackMs = 15 * 60 * 1000L,
    ),

    /** GET：Qoder 本地回调。 */
    QoderCallback(
        startPath = "/panel/api/qoder/start",
        startIsPost = false,
        pollPath = "/panel/qoder/callback",
        pollHandleParam = "state",
        pollIsPublic = true,
        deadlineFallbackMs = 15 * 60 * 1000L,
    ),

    /** GET：Qianwen 本地回调。 */
    QianwenCallback(
        startPath = "/panel/api/qianwen/start",
        startIsPost = false,
        pollPath = "/panel/qianwen/callback",
        pollHandleParam = "state",
        pollIsPublic = true,
        deadlineFallbackMs = 15 * 60 * 1000L,
    );

    /** 轮询 404 是否视为会话已失效。 */
    val sessionGoneOn404: Boolean
        get() = this == ZCodeOAuth || this == WorkBuddyDevice

    /**
     * Holds the interval constant so the constructor default can refer to it.
     */
    companion object {
        /**
         * No entry overrides defaultPollIntervalMs, so all five protocols poll every 3 seconds.
         */
        const val DEFAULT_POLL_INTERVAL_MS: Long = 3_000L
    }
}
