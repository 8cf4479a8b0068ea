/*
 * Holds the admin panel client's session as Compose-observable state: its phase, the active and
 * last-tried connection profile, the handshake, the overview, the channel registry, portal users,
 * a model catalog snapshot, task and batch counters, and a biometric gate. bootstrap restores a
 * stored profile in a background coroutine, while connect saves credentials and then handshakes.
 * Most data methods return the repository result through guard, which wipes the in-memory state on
 * an AuthInvalid error. disconnect does the same wipe and also clears the stored credentials, so
 * the two reset lists must stay in step. The biometric flags are cleared whenever the session ends
 * and can be relocked after time in the background.
 */
package com.milevo.admin.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.milevo.admin.R
import com.milevo.admin.data.ModelCatalogCache
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelRepository
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.auth.ConnectionProfile
import com.milevo.admin.data.auth.CredentialStore
import com.milevo.admin.data.auth.StoredConnection
import com.milevo.admin.data.auth.shouldRelockOnResume
import com.milevo.admin.data.authflow.AuthProtocol
import com.milevo.admin.data.authflow.AuthStart
import com.milevo.admin.data.dto.AccountOp
import com.milevo.admin.data.dto.AccountOpResult
import com.milevo.admin.data.dto.AccountStatus
import com.milevo.admin.data.dto.BalanceAllResponse
import com.milevo.admin.data.dto.BatchStartResponse
import com.milevo.admin.data.dto.ChannelInfo
import com.milevo.admin.data.dto.ChannelRegistry
import com.milevo.admin.data.dto.CockpitImportResult
import com.milevo.admin.data.dto.ErrorStatsSnapshot
import com.milevo.admin.data.dto.ModelCatalogEntry
import com.milevo.admin.data.dto.ModelProbe
import com.milevo.admin.data.dto.OverviewResponse
import com.milevo.admin.data.dto.PackagesResponse
import com.milevo.admin.data.dto.PanelConfigResponse
import com.milevo.admin.data.dto.PortalUserCreateResponse
import com.milevo.admin.data.dto.PortalUserOpResponse
import com.milevo.admin.data.dto.PortalUserResetResponse
import com.milevo.admin.data.dto.PortalUserView
import com.milevo.admin.data.dto.RelayImportResult
import com.milevo.admin.data.dto.RequestLogsPage
import com.milevo.admin.data.dto.RequestMetrics
import com.milevo.admin.data.dto.RunLogSnapshot
import com.milevo.admin.data.dto.SchoolVouchersResponse
import com.milevo.admin.data.dto.TaskQueueRunResponse
import com.milevo.admin.data.dto.TaskQueueSnapshot
import com.milevo.admin.data.dto.TaskScanResponse
import com.milevo.admin.data.dto.entryById
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 会话状态机的三个相位：启动恢复中、未连接、已连接。 */
enum class SessionPhase { Bootstrapping, Disconnected, Connected }

/**
 * 全局应用会话：持有连接 Profile + 握手结果 + 最新概览 + 渠道注册表。
 *
 * 所有 suspend 数据方法的结果统一经 [guard]：鉴权失效（[PanelError.AuthInvalid]）时切回未连接态。
 */
class AppSession(
    private val appContext: Context,
    private val repository: PanelRepository,
    private val credentials: CredentialStore,
    private val scope: CoroutineScope,
) {

    /** 当前会话相位。 */
    var phase by mutableStateOf(SessionPhase.Bootstrapping)
        /**
         * Only bootstrap, connect, disconnect and guard write the phase; Bootstrapping lasts until
         * bootstrap either finds no stored profile or adopts one.
         */
        private set

    /** 当前激活的 Profile（仅 Connected 时非空）。 */
    var profile by mutableStateOf<ConnectionProfile?>(null)
        /**
         * Set by bootstrap and by a successful connect, and cleared by disconnect and guard;
         * loadChannels compares it before and after a fetch to drop stale results.
         */
        private set

    /** 最近一次尝试连接的 Profile。 */
    var lastProfile by mutableStateOf<ConnectionProfile?>(null)
        /**
         * Written by connect before the handshake runs and never cleared by disconnect or guard,
         * so isPlaintext can still describe an address whose connection failed.
         */
        private set

    /** 最新一次概览。 */
    var overview by mutableStateOf<OverviewResponse?>(null)
        /**
         * Filled from a successful handshake or refreshOverview; account() and the readOnlyMode
         * fallback both read it.
         */
        private set

    /** 全局提示文本（鉴权失败等），显示一次后用 [consumeNotice] 清掉。 */
    var notice by mutableStateOf<String?>(null)
        /**
         * Only guard sets a non-null text here; a successful connect, disconnect and consumeNotice
         * clear it.
         */
        private set

    /** 最近一次握手结果（供 [readOnlyMode] 判定）。 */
    private var handshake by mutableStateOf<PanelRepository.Handshake?>(null)

    /** 渠道注册表：按需拉取并缓存。 */
    var channelRegistry by mutableStateOf<ChannelRegistry?>(null)
        /**
         * Once set, loadChannels and prefetchChannels skip the network until disconnect or guard
         * clears it.
         */
        private set

    /** 串行化渠道注册表拉取，避免并发重复请求。 */
    private val channelFetchMutex = Mutex()

    /**
     * 生物识别门状态。
     * biometricUnlocked：本次会话已通过生物识别解锁；断开 / 鉴权失效时清零，重连需重新解锁。
     * biometricDowngraded：已降级为非生物识别的确认方式。
     */
    var biometricUnlocked by mutableStateOf(false)
        private set
    var biometricDowngraded by mutableStateOf(false)
        private set

    /**
     * The two setters keep at most one flag true; connect calls markBiometricUnlocked after every
     * successful handshake.
     */
    fun markBiometricUnlocked() { biometricUnlocked = true; biometricDowngraded = false }
    fun downgradeBiometric() { biometricDowngraded = true; biometricUnlocked = false }
    /** session 结束（登出 / 鉴权失效）时清零生物识别门状态。 */
    private fun resetBiometricGate() {
        biometricUnlocked = false
        biometricDowngraded = false
        // The timestamp is also zeroed so a background moment from the ended session cannot
        // trigger a relock check after reconnecting.
        backgroundedAtMillis = 0L
    }

    /** 最近一次切后台的时刻，用于回前台时判断是否重锁。0=未记录。 */
    private var backgroundedAtMillis: Long = 0L

    /** 记录切后台时刻。 */
    fun onAppBackgrounded(atMillis: Long) { backgroundedAtMillis = atMillis }

    /**
     * 回前台时判是否重锁：后台时长满足 [shouldRelockOnResume] 则清 [biometricUnlocked]。
     */
    fun onAppForegrounded(atMillis: Long) {
        // The timestamp is read and zeroed before the check, so each background period is judged
        // once; a resume with no recorded background (0) never relocks.
        val bgAt = backgroundedAtMillis
        backgroundedAtMillis = 0L
        // Example: backgrounded at 10000 and foregrounded at 70000 passes an elapsed 60000 to
        // shouldRelockOnResume; only the unlocked flag is cleared, and downgraded is left as it
        // was.
        if (bgAt > 0 && shouldRelockOnResume(atMillis - bgAt)) biometricUnlocked = false
    }

    /** 当前（或最近一次）Profile 是否为 HTTP 明文。 */
    val isPlaintext: Boolean get() = (profile ?: lastProfile)?.isPlaintext == true

    /**
     * 只读模式：优先用握手结果；否则按概览兜底——无概览、面板 API 版本不在
     * [PanelRepository.SUPPORTED_API_VERSIONS] 中或概览标明只读 → 禁用写动作。
     */
    val readOnlyMode: Boolean
        get() = handshake?.readOnlyMode
            ?: run {
                // The fallback runs when there is no handshake. With no overview either, the
                // result is read-only; an unsupported apiVersion is read-only whatever readonly
                // says, and readonly == null counts as writable.
                val ov = overview ?: return true
                val supported = ov.apiVersion in PanelRepository.SUPPORTED_API_VERSIONS
                !supported || ov.readonly == true
            }

    /** 读已存连接，恢复上次连接状态。 */
    fun bootstrap() {
        // Returns at once; the phase changes later inside the launched coroutine.
        scope.launch {
            val stored = repository.currentProfile()
            if (stored == null) {
                phase = SessionPhase.Disconnected
                return@launch
            }
            // Connected is set before the key is checked, so the UI shows the stored session
            // immediately. An AuthInvalid handshake then flips it back through guard; any other
            // error leaves it Connected with no handshake or overview, so readOnlyMode reports
            // true.
            lastProfile = stored
            profile = stored
            phase = SessionPhase.Connected
            // 后台验证 Key 仍可用：通过则记下握手与概览并预拉渠道；失败交给 guard 处理鉴权失效。
            when (val r = repository.handshake()) {
                is PanelResult.Ok -> {
                    handshake = r.value
                    overview = r.value.overview
                    prefetchChannels()
                }
                is PanelResult.Err -> guard(r)
            }
        }
    }

    /** 持久化 Profile + 连通性握手；成功后切到 Connected 并预拉渠道注册表。 */
    suspend fun connect(address: String, apiKey: String): PanelResult<PanelRepository.Handshake> {
        // Credentials are saved before the handshake, and this method does not remove them if the
        // handshake fails.
        val newProfile = ConnectionProfile.fromUserInput(address)
        credentials.save(StoredConnection(newProfile, apiKey))
        // Recorded before the handshake so isPlaintext reflects the attempted address even when
        // connecting fails.
        lastProfile = newProfile
        val result = repository.handshake()
        when (result) {
            is PanelResult.Ok -> {
                handshake = result.value
                overview = result.value.overview
                profile = newProfile
                notice = null
                markBiometricUnlocked()
                phase = SessionPhase.Connected
                prefetchChannels()
            }
            is PanelResult.Err -> {
                // Errors other than AuthInvalid leave phase and state untouched; the caller gets
                // the result to display.
                if (result.error is PanelError.AuthInvalid) {
                    guard(result)
                }
            }
        }
        return result
    }

    /** 断开：清除已存凭据与会话内存态，回到未连接。 */
    suspend fun disconnect() {
        // Stored credentials are cleared first; the memory reset below matches guard's, which
        // keeps stored credentials.
        repository.clearCredentials()
        profile = null
        handshake = null
        overview = null
        channelRegistry = null
        portalUsers = null
        clearModelCatalog()
        // Fresh instances reset the task and batch counters, and Compose sees a new value.
        taskCenter = TaskCenterMemory()
        batchOps = BatchOpsMemory()
        resetBiometricGate()   // session 结束清生物识别门，重连需重新解锁
        notice = null
        phase = SessionPhase.Disconnected
    }

    /** 概览端点直拉；成功时更新 [overview]。 */
    suspend fun refreshOverview(): PanelResult<OverviewResponse> =
        guard(repository.refreshOverview()).also {
            // Only Ok replaces the overview; a non-auth error keeps the previous one, while
            // AuthInvalid has already nulled it in guard.
            if (it is PanelResult.Ok) overview = it.value
        }

    /** 连接成功后预拉渠道注册表到内存（已有则跳过）。 */
    private fun prefetchChannels() {
        // This check is not atomic; loadChannels' locked recheck stops duplicate fetches when
        // several callers race.
        if (channelRegistry != null) return
        scope.launch { loadChannels() }
    }

    /**
     * 渠道注册表按需拉取并缓存；内存已有直接返回。
     * 拉取期间若 Profile 已变或已断开，结果不写入缓存。
     */
    suspend fun loadChannels(): PanelResult<ChannelRegistry> {
        // Fast path without the lock.
        channelRegistry?.let { return PanelResult.Ok(it) }
        return channelFetchMutex.withLock {
            // Checked again after acquiring the lock, because a caller that held it earlier may
            // have filled the cache meanwhile. The return is non-local from loadChannels, and
            // withLock still releases the mutex.
            channelRegistry?.let { return PanelResult.Ok(it) }
            // Example: a fetch starts under profile A, and the user disconnects or connects B
            // before it ends; profile is then null or B, so the result is returned but not cached.
            val requestedFor = profile
            val result = guard(repository.getChannels())
            if (result is PanelResult.Ok && profile != null && profile == requestedFor) {
                channelRegistry = result.value
            }
            result
        }
    }

    /**
     * Filled only by a successful listPortalUsers; the create, update and delete calls below do
     * not change it, so the caller must list again to refresh.
     */
    var portalUsers by mutableStateOf<List<PortalUserView>?>(null)
        private set

    /** 模型目录 / 能力缓存的内存快照（见 [ModelCatalogCache]）。 */
    var modelCatalog by mutableStateOf(ModelCatalogCache.Snapshot())
        /**
         * A copy of the repository cache, replaced as a whole so Compose observes the change.
         */
        private set

    /** 拉模型目录 + 能力矩阵并入仓库缓存，再同步到内存快照。 */
    suspend fun refreshModelCatalog(): PanelResult<ModelCatalogCache.Snapshot> {
        val result = guard(repository.refreshModelCatalog())
        // Copied even when the refresh fails, so memory mirrors whatever the repository cache
        // holds after the attempt.
        modelCatalog = repository.catalogCache.current()
        return result
    }

    /** 按 id 查目录条目；目录未拉到 → null。 */
    fun modelEntry(modelId: String): ModelCatalogEntry? = modelCatalog.catalog?.entryById(modelId)

    /** 按 id 查模型探测结果；取不到 → null。 */
    fun modelProbe(modelId: String): ModelProbe? = modelCatalog.probes?.probes?.get(modelId)

    // ── 服务器调试控制台（运维向）─────────────────────────────────────
    // 原样透传的轻包装，仅经 guard 处理鉴权失效。

    /** 动作运行日志快照。 */
    suspend fun runLogSnapshot(): PanelResult<RunLogSnapshot> = guard(repository.runLogSnapshot())

    /** 请求日志指标。 */
    suspend fun requestMetrics(): PanelResult<RequestMetrics> = guard(repository.requestMetrics())

    /** 错误聚合统计。 */
    suspend fun errorStats(): PanelResult<ErrorStatsSnapshot> = guard(repository.errorStats())

    /** 单账号操作透传。 */
    suspend fun accountOperation(uid: String, op: AccountOp): PanelResult<AccountOpResult> =
        guard(repository.accountOperation(uid, op))

    // ── 门户用户（portal-users，运维向）

    /** 拉门户用户列表并存入内存。 */
    suspend fun listPortalUsers(): PanelResult<List<PortalUserView>> =
        guard(repository.listPortalUsers()).also {
            if (it is PanelResult.Ok) portalUsers = it.value
        }
    /**
     * Immutable; recordBatchTrigger builds a new instance instead of mutating this one.
     */
    data class BatchOpsMemory(val triggeredRounds: Int = 0)

    /**
     * Each portal call returns the server response through guard without touching portalUsers.
     */
    suspend fun createPortalUser(
        name: String, budget: Double? = null, rpmLimit: Int? = null,
        maxConcurrent: Int? = null, models: List<String>? = null,
    ): PanelResult<PortalUserCreateResponse> =
        guard(repository.createPortalUser(name, budget, rpmLimit, maxConcurrent, models))
    suspend fun updatePortalBudget(uid: Long, budget: Double): PanelResult<PortalUserOpResponse> =
        guard(repository.updateBudget(uid, budget))
    suspend fun updatePortalLimits(
        uid: Long, rpmLimit: Int, maxConcurrent: Int,
    ): PanelResult<PortalUserOpResponse> =
        guard(repository.updateLimits(uid, rpmLimit, maxConcurrent))
    suspend fun updatePortalModels(uid: Long, models: List<String>): PanelResult<PortalUserOpResponse> =
        guard(repository.updateModels(uid, models))
    suspend fun setPortalDisabled(uid: Long, disabled: Boolean): PanelResult<PortalUserOpResponse> =
        guard(repository.setDisabled(uid, disabled))
    suspend fun resetPortalKey(uid: Long): PanelResult<PortalUserResetResponse> =
        guard(repository.resetKey(uid))
    suspend fun renamePortalUser(uid: Long, name: String): PanelResult<PortalUserOpResponse> =
        guard(repository.rename(uid, name))
    suspend fun deletePortalUser(uid: Long): PanelResult<PortalUserOpResponse> =
        guard(repository.deleteUser(uid))

    /** 请求日志过滤直查（request-logs 全参数透传）。 */
    suspend fun requestLogs(
        account: String? = null,
        limit: Int = PanelRepository.DEFAULT_LOG_LIMIT,
        requestId: String? = null,
        outcome: String? = null,
        model: String? = null,
        clientIp: String? = null,
        userAgent: String? = null,
        from: String? = null,
        to: String? = null,
    ): PanelResult<RequestLogsPage> =
        guard(repository.requestLogs(account, limit, requestId, outcome, model, clientIp, userAgent, from, to))

    // ── 在线认证 ────────────────────────────

    /** 发起认证流程。 */
    suspend fun startAuthFlow(channel: ChannelInfo): PanelResult<AuthStart> =
        guard(repository.startAuthFlow(channel))

    /** 轮询认证流程状态；公开轮询（[AuthProtocol.pollIsPublic]）的鉴权失败不拆会话，不经 guard。 */
    suspend fun pollAuthFlow(protocol: AuthProtocol, handle: String): PanelResult<String> =
        repository.pollAuthFlow(protocol, handle).let { if (protocol.pollIsPublic) it else guard(it) }

    /** 按渠道 key 取认证用的渠道信息。 */
    fun authChannel(key: String): ChannelInfo? = channelInfo(key)

    /** 套餐定价表。 */
    suspend fun packages(): PanelResult<PackagesResponse> = guard(repository.packages())

    /** 面板已配置的券码清单。 */
    suspend fun schoolVouchers(): PanelResult<SchoolVouchersResponse> =
        guard(repository.schoolVouchers())

    /** 批量动作：签到 / 出行 / 活动 / 保活。 */
    suspend fun checkinAll(): PanelResult<BatchStartResponse> = guard(repository.checkinAll())

    /**
     * None of the batch starters calls recordBatchTrigger; counting a round is up to the caller.
     */
    suspend fun travelAll(): PanelResult<BatchStartResponse> = guard(repository.travelAll())

    suspend fun activityAll(): PanelResult<BatchStartResponse> = guard(repository.activityAll())

    suspend fun keepaliveAll(): PanelResult<BatchStartResponse> = guard(repository.keepaliveAll())

    /** 全部账号余额查询透传。 */
    suspend fun balanceAll(): PanelResult<BalanceAllResponse> = guard(repository.balanceAll())

    /** 批量触发轮次计数（仅内存，不持久化）。 */
    var batchOps by mutableStateOf(BatchOpsMemory())
        private set

    /** 本轮触发计入并返回累计轮次。 */
    fun recordBatchTrigger(): Int {
        // Example: with triggeredRounds at 2 this stores and returns 3; disconnect or guard resets
        // it to 0.
        batchOps = BatchOpsMemory(triggeredRounds = batchOps.triggeredRounds + 1)
        return batchOps.triggeredRounds
    }

    /** 任务中心内存态；不持久化，断开或鉴权失效时重置。 */
    data class TaskCenterMemory(
        val scan: TaskScanResponse? = null,
        val scanAtMillis: Long = 0L,
        val startedSeq: Int = 0,  // 最近一次记录的任务队列启动序号
    )

    /**
     * scanAllTasks and runTaskQueue do not write here; callers record results through
     * recordTaskScan and recordTaskQueueStarted.
     */
    var taskCenter by mutableStateOf(TaskCenterMemory())
        private set

    /** 扫描全部任务。 */
    suspend fun scanAllTasks(): PanelResult<TaskScanResponse> = guard(repository.scanAllTasks())

    /** 启动任务队列；growth 默认开启。 */
    suspend fun runTaskQueue(
        concurrency: Int, growth: Boolean = true,
    ): PanelResult<TaskQueueRunResponse> = guard(repository.runTaskQueue(concurrency, growth))

    /** 任务队列快照。 */
    suspend fun taskQueue(): PanelResult<TaskQueueSnapshot> = guard(repository.taskQueue())

    /** 记扫描结果 + 时刻。 */
    fun recordTaskScan(response: TaskScanResponse, atMillis: Long) {
        // copy keeps startedSeq, so recording a scan does not lose the queue sequence.
        taskCenter = taskCenter.copy(scan = response, scanAtMillis = atMillis)
    }

    /** 记下任务队列启动序号。 */
    fun recordTaskQueueStarted(seq: Int) {
        // copy keeps the last scan and its time.
        taskCenter = taskCenter.copy(startedSeq = seq)
    }

    /** 面板全局配置快照。 */
    suspend fun panelConfig(): PanelResult<PanelConfigResponse> = guard(repository.panelConfig())

    /** 中转站导入：base 地址 + 密钥。 */
    suspend fun importRelay(base: String, key: String): PanelResult<RelayImportResult> =
        guard(repository.importRelay(base, key))

    /** 驾驶舱账号 JSON 原文透传导入。 */
    suspend fun importCockpit(jsonText: String): PanelResult<CockpitImportResult> =
        guard(repository.importCockpit(jsonText))

    /** UI 一次性消费全局提示，避免下次还显示老消息。 */
    fun consumeNotice() {
        notice = null
    }

    /**
     * 鉴权失效（[PanelError.AuthInvalid]）时清空会话内存态、写入提示并切回未连接；
     * 调用方拿到的 PanelResult 仍是原结果，方便自行展示。
     */
    private fun <T> guard(result: PanelResult<T>): PanelResult<T> {
        // Only an Err carrying AuthInvalid triggers the wipe; Ok and other errors pass through
        // unchanged. lastProfile and the stored credentials are left as they are.
        if (result is PanelResult.Err && result.error is PanelError.AuthInvalid) {
            profile = null
            handshake = null
            overview = null
            channelRegistry = null
            portalUsers = null
            clearModelCatalog()
            taskCenter = TaskCenterMemory()
            batchOps = BatchOpsMemory()
            resetBiometricGate()   // 鉴权失效清生物识别门，重连需重新解锁
            // Set before the phase change, so a UI reacting to Disconnected can already read the
            // message.
            notice = appContext.getString(R.string.session_key_invalid)
            phase = SessionPhase.Disconnected
        }
        return result
    }

    /** 清仓库缓存 + 重置内存快照。 */
    private fun clearModelCatalog() {
        // The repository cache is cleared too, so a later snapshot read from it cannot bring back
        // the previous session's catalog.
        repository.catalogCache.clear()
        modelCatalog = ModelCatalogCache.Snapshot()
    }

    /** 根据 uid 在最近一次概览的账号列表里查找状态；找不到返回 null。 */
    fun account(uid: String): AccountStatus? = overview?.accounts?.firstOrNull { it.uid == uid }

    /** 根据渠道 key 查 ChannelInfo；key 为空或找不到返回 null。 */
    fun channelInfo(key: String?): ChannelInfo? =
        if (key.isNullOrBlank()) null else channelRegistry?.channels?.firstOrNull { it.key == key }
}
