/*
 * Wraps every panel backend call behind one credential-aware pipeline. Each public method builds a
 * path, an optional query list or JSON body, and hands a request lambda plus a decoder to fetch or
 * fetchPublic. Both go through fetchWithPolicy, which loads the stored connection, builds a
 * PanelApi.Endpoint from its base URL, runs the request with the stored API key, and decodes the
 * body on Dispatchers.Default. The credential store and catalogCache are the only shared state: an
 * authentication failure on the fetch path clears both, and refreshModelCatalog fills the cache in
 * a fixed order, catalog first and then probes.
 */
package com.milevo.admin.data

import com.milevo.admin.data.auth.ConnectionProfile
import com.milevo.admin.data.auth.CredentialStore
import com.milevo.admin.data.authflow.AuthChannelRef
import com.milevo.admin.data.authflow.AuthDispatch
import com.milevo.admin.data.authflow.AuthFlowDispatch
import com.milevo.admin.data.authflow.AuthFlowStartParser
import com.milevo.admin.data.authflow.AuthProtocol
import com.milevo.admin.data.authflow.AuthStart
import com.milevo.admin.data.authflow.AuthStartBody
import com.milevo.admin.data.dto.AccountOp
import com.milevo.admin.data.dto.AccountOpResult
import com.milevo.admin.data.dto.BalanceAllResponse
import com.milevo.admin.data.dto.BatchStartResponse
import com.milevo.admin.data.dto.ChannelInfo
import com.milevo.admin.data.dto.ChannelRegistry
import com.milevo.admin.data.dto.CockpitImportResult
import com.milevo.admin.data.dto.ErrorStatsSnapshot
import com.milevo.admin.data.dto.ModelCatalogResponse
import com.milevo.admin.data.dto.ModelProbeReport
import com.milevo.admin.data.dto.OverviewResponse
import com.milevo.admin.data.dto.PackagesResponse
import com.milevo.admin.data.dto.PanelConfigResponse
import com.milevo.admin.data.dto.PortalUserBudgetRequest
import com.milevo.admin.data.dto.PortalUserCreateRequest
import com.milevo.admin.data.dto.PortalUserCreateResponse
import com.milevo.admin.data.dto.PortalUserDisableRequest
import com.milevo.admin.data.dto.PortalUserLimitsRequest
import com.milevo.admin.data.dto.PortalUserModelsRequest
import com.milevo.admin.data.dto.PortalUserOpResponse
import com.milevo.admin.data.dto.PortalUserRenameRequest
import com.milevo.admin.data.dto.PortalUserResetResponse
import com.milevo.admin.data.dto.PortalUserView
import com.milevo.admin.data.dto.PortalUsersPage
import com.milevo.admin.data.dto.RelayImportRequest
import com.milevo.admin.data.dto.RelayImportResult
import com.milevo.admin.data.dto.RequestLogsPage
import com.milevo.admin.data.dto.RequestMetrics
import com.milevo.admin.data.dto.RunLogSnapshot
import com.milevo.admin.data.dto.SchoolVouchersResponse
import com.milevo.admin.data.dto.ServerCapabilities
import com.milevo.admin.data.dto.TaskQueueRunRequest
import com.milevo.admin.data.dto.TaskQueueRunResponse
import com.milevo.admin.data.dto.TaskQueueSnapshot
import com.milevo.admin.data.dto.TaskScanResponse
import com.milevo.admin.data.dto.bareModelName
import com.milevo.admin.data.dto.usableScanAccounts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/**
 * 数据访问门面：
 * - [handshake] 握手探活（版本 + 只读 + 能力清单，同一份总览）
 * - [refreshOverview] 取总览数据
 * - [getChannels] 渠道注册表
 * - [accountOperation] 账号级单项动作
 *
 * 每次调用现读凭据；鉴权失败（[PanelError.AuthInvalid]）→ 清除本机凭据与模型目录缓存。
 */
class PanelRepository(
    private val api: PanelApi,
    private val credentials: CredentialStore,
    private val json: Json = panelJson,
) {
    /** 模型目录缓存（鉴权失败清凭据时一并清空）。 */
    val catalogCache: ModelCatalogCache = ModelCatalogCache()

    /**
     * 握手结果：总览 + API 版本契约 + 后端只读标识 + 后端能力清单。
     *
     * - [apiVersionSupported]：`apiVersion` 在 [SUPPORTED_API_VERSIONS] 内。
     * - [readonly]：总览顶层 `readonly` 字段；不带时视为 `false`。
     * - [capabilities]：后端能力清单；不带时为默认的 [ServerCapabilities]。
     * - [readOnlyMode]：版本不兼容（[apiVersionSupported] 为 false）或后端自报只读（[readonly]）即为 true。
     */
    data class Handshake(
        val overview: OverviewResponse,
        val apiVersionSupported: Boolean,
        val readonly: Boolean,
        val capabilities: ServerCapabilities,
    ) {
        // An unsupported version forces read-only mode whatever the backend reports. For example,
        // apiVersion 2 with readonly false gives true, and apiVersion 1 with readonly null gives
        // false.
        val readOnlyMode: Boolean get() = !apiVersionSupported || readonly
    }

    /**
     * 握手探活：未配置连接 → [PanelError.NotConfigured]；鉴权失败 → [PanelError.AuthInvalid]
     * 并清凭据（由 [fetch] 统一处理）。同时判定 api_version 契约。
     */
    suspend fun handshake(): PanelResult<Handshake> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_OVERVIEW) }) { body ->
            val overview = json.decodeFromString(OverviewResponse.serializer(), body)
            // apiVersion may be null. A missing version counts as unsupported rather than as
            // version 1.
            val version = overview.apiVersion
            // Comparing `readonly == true` treats both null and false as writable. A missing
            // capabilities object becomes a default-constructed ServerCapabilities, so callers
            // never see null here.
            Handshake(
                overview = overview,
                apiVersionSupported = version != null && version in SUPPORTED_API_VERSIONS,
                readonly = overview.readonly == true,
                capabilities = overview.capabilities ?: ServerCapabilities(),
            )
        }

    /** 刷新总览数据（与握手同一端点 [PATH_OVERVIEW]）。 */
    suspend fun refreshOverview(): PanelResult<OverviewResponse> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_OVERVIEW) }) { body ->
            json.decodeFromString(OverviewResponse.serializer(), body)
        }

    /** 渠道注册表（`/panel/api/channels`）。 */
    suspend fun getChannels(): PanelResult<ChannelRegistry> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_CHANNELS) }) { body ->
            json.decodeFromString(ChannelRegistry.serializer(), body)
        }

    /**
     * 账号级单项动作（POST `/panel/api/accounts/{uid}/{动作路径段}`）。
     * [uid] 为空白时抛 [IllegalArgumentException]。
     */
    suspend fun accountOperation(uid: String, op: AccountOp): PanelResult<AccountOpResult> {
        // Throws before credentials are read or any request is sent. Callers must catch
        // IllegalArgumentException, because a blank uid is never turned into a PanelResult.Err.
        require(uid.isNotBlank()) { "账号 uid 不能为空" }
        // A uid of "abc" and a segment of "seg" give "/panel/api/accounts/abc/seg". The uid is
        // inserted exactly as given.
        val path = "$PATH_ACCOUNTS/$uid/${op.pathSegment}"
        // The POST is sent without a body; the action is carried entirely by the path.
        return fetch({ endpoint, apiKey -> api.post(endpoint, apiKey, path) }) { body ->
            json.decodeFromString(AccountOpResult.serializer(), body)
        }
    }

    /**
     * 请求日志（`/panel/api/request_logs`）。
     *
     * 为空（null/blank）的过滤参数不发；[limit] 夹到 1..[MAX_LOG_LIMIT]。
     */
    suspend fun requestLogs(
        account: String? = null,
        limit: Int = DEFAULT_LOG_LIMIT,
        requestId: String? = null,
        outcome: String? = null,
        model: String? = null,
        clientIp: String? = null,
        userAgent: String? = null,
        from: String? = null,
        to: String? = null,
    ): PanelResult<RequestLogsPage> {
        // Filters are added in a fixed order, with limit always last and always present. Unset
        // filters therefore never reach the query string.
        val query =
            buildList {
                // isNullOrBlank drops both null and whitespace-only values. Non-blank values are
                // sent untrimmed, so " x " goes out with its spaces.
                if (!account.isNullOrBlank()) add("account" to account)
                if (!requestId.isNullOrBlank()) add("request_id" to requestId)
                if (!outcome.isNullOrBlank()) add("outcome" to outcome)
                if (!model.isNullOrBlank()) add("model" to model)
                if (!clientIp.isNullOrBlank()) add("client_ip" to clientIp)
                if (!userAgent.isNullOrBlank()) add("user_agent" to userAgent)
                if (!from.isNullOrBlank()) add("from" to from)
                if (!to.isNullOrBlank()) add("to" to to)
                // The limit is clamped into 1..1000. For example, 0 becomes 1, 5000 becomes 1000,
                // and the default 200 passes through unchanged.
                add("limit" to limit.coerceIn(1, MAX_LOG_LIMIT).toString())
            }
        // The query is passed as ordered name/value pairs alongside the path.
        return fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_REQUEST_LOGS, query) }) { body ->
            json.decodeFromString(RequestLogsPage.serializer(), body)
        }
    }

    /** 当前已存凭据对应的连接（未配置 → null）。 */
    suspend fun currentProfile(): ConnectionProfile? = credentials.load()?.profile

    // ── Portal 用户 ──

    /** Portal 用户列表（`/panel/api/portal/users`）。 */
    suspend fun listPortalUsers(): PanelResult<List<PortalUserView>> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_PORTAL_USERS) }) { body ->
            json.decodeFromString(PortalUsersPage.serializer(), body).users
        }

    /** 发放 Portal 用户（POST `/panel/api/portal/users`）；可选参数缺省为 null。 */
    suspend fun createPortalUser(
        name: String,
        budget: Double? = null,
        rpmLimit: Int? = null,
        maxConcurrent: Int? = null,
        models: List<String>? = null,
    ): PanelResult<PortalUserCreateResponse> =
        fetch({ endpoint, apiKey ->
            createPortalUserRequest(endpoint, apiKey, name, budget, rpmLimit, maxConcurrent, models)
        }) { body -> json.decodeFromString(PortalUserCreateResponse.serializer(), body) }

    /** 发起「创建门户用户」(POST /portal/users) 请求：endpoint+认证+JSON 正文 */
    private suspend fun createPortalUserRequest(
        endpoint: PanelApi.Endpoint,
        token: String,
        name: String,
        budget: Double?,
        rpmLimit: Int?,
        maxConcurrent: Int?,
        models: List<String>?,
    ): PanelResult<String> =
        api.post(endpoint, token, PATH_PORTAL_USERS,
            body = encodeBody(
                PortalUserCreateRequest.serializer(),
                PortalUserCreateRequest(
                    name = name,
                    budget = budget,
                    rpmLimit = rpmLimit,
                    maxConcurrent = maxConcurrent,
                    models = models?.map { bareModelName(it) },   // 转为 bare 模型名
                ),
            ))

    /** 把路径模板里的 `{uid}` 换成真实 uid。 */
    internal fun portalUserPath(template: String, uid: Long): String = template.replace("{uid}", uid.toString())

    /** 按 [strategy] 把请求体编码成 JSON 串。 */
    internal fun <T> encodeBody(strategy: SerializationStrategy<T>, body: T): String =
        json.encodeToString(strategy, body)

    /** 改 uid 预算。 */
    suspend fun updateBudget(uid: Long, budget: Double): PanelResult<PortalUserOpResponse> =
        fetch({ endpoint, apiKey ->
            api.post(
                endpoint,
                apiKey,
                portalUserPath(PATH_PORTAL_USER_BUDGET, uid),
                encodeBody(PortalUserBudgetRequest.serializer(), PortalUserBudgetRequest(budget)),
            )
        }) { body -> json.decodeFromString(PortalUserOpResponse.serializer(), body) }

    /** 改 uid 限流（rpm 与并发同一次提交）。 */
    suspend fun updateLimits(uid: Long, rpmLimit: Int, maxConcurrent: Int): PanelResult<PortalUserOpResponse> =
        fetch({ endpoint, apiKey -> updateLimitsRequest(endpoint, apiKey, uid, rpmLimit, maxConcurrent) }) { body ->
            json.decodeFromString(PortalUserOpResponse.serializer(), body)
        }

    /** 发起「改限额速率」(POST portal/users/{uid}/limits) 请求：endpoint+认证+JSON 正文 */
    private suspend fun updateLimitsRequest(
        endpoint: PanelApi.Endpoint,
        token: String,
        uid: Long,
        rpmLimit: Int,
        maxConcurrent: Int,
    ): PanelResult<String> =
        api.post(endpoint, token, portalUserPath(PATH_PORTAL_USER_LIMITS, uid),
            body = encodeBody(PortalUserLimitsRequest.serializer(), PortalUserLimitsRequest(rpmLimit, maxConcurrent)))

    /** 改 uid 可用模型（提交前剥成裸模型名；[models] 为 null 时不发请求，直接视为成功）。 */
    suspend fun updateModels(uid: Long, models: List<String>?): PanelResult<PortalUserOpResponse> {
        // Returns success before fetch runs, so no credential check happens. Even an unconfigured
        // app gets Ok(true) here, not NotConfigured.
        if (models == null) return PanelResult.Ok(PortalUserOpResponse(true))
        // Model names are stripped to bare names once, before the request lambda is built, exactly
        // as createPortalUserRequest does for new users.
        val bare = models.map { bareModelName(it) }
        // The uid is substituted into the models template through portalUserPath, and the response
        // is decoded as a PortalUserOpResponse like the other per-user operations.
        return fetch({ endpoint, apiKey ->
            api.post(
                endpoint,
                apiKey,
                portalUserPath(PATH_PORTAL_USER_MODELS, uid),
                encodeBody(PortalUserModelsRequest.serializer(), PortalUserModelsRequest(bare)),
            )
        }) { body -> json.decodeFromString(PortalUserOpResponse.serializer(), body) }
    }

    /** 启停 uid（true=禁用 / false=启用）。 */
    suspend fun setDisabled(uid: Long, disabled: Boolean): PanelResult<PortalUserOpResponse> =
        fetch({ endpoint, apiKey ->
            api.post(
                endpoint,
                apiKey,
                portalUserPath(PATH_PORTAL_USER_DISABLE, uid),
                encodeBody(PortalUserDisableRequest.serializer(), PortalUserDisableRequest(disabled)),
            )
        }) { body -> json.decodeFromString(PortalUserOpResponse.serializer(), body) }

    /** 重置 uid 的 Key。 */
    suspend fun resetKey(uid: Long): PanelResult<PortalUserResetResponse> =
        fetch({ endpoint, apiKey -> api.post(endpoint, apiKey, portalUserPath(PATH_PORTAL_USER_RESET, uid)) }) { body ->
            json.decodeFromString(PortalUserResetResponse.serializer(), body)
        }

    /** 改名（新 name 放在请求体）。 */
    suspend fun rename(uid: Long, name: String): PanelResult<PortalUserOpResponse> =
        fetch({ endpoint, apiKey ->
            api.post(
                endpoint,
                apiKey,
                portalUserPath(PATH_PORTAL_USER_RENAME, uid),
                encodeBody(PortalUserRenameRequest.serializer(), PortalUserRenameRequest(name)),
            )
        }) { body -> json.decodeFromString(PortalUserOpResponse.serializer(), body) }

    /** 删除 uid。 */
    suspend fun deleteUser(uid: Long): PanelResult<PortalUserOpResponse> =
        fetch({ endpoint, apiKey -> api.post(endpoint, apiKey, portalUserPath(PATH_PORTAL_USER_DELETE, uid)) }) { body ->
            json.decodeFromString(PortalUserOpResponse.serializer(), body)
        }

    /**
     * 发起渠道授权流程：协议由 [AuthFlowDispatch.resolve] 从渠道推断。
     *
     * 不支持 → [PanelError.Unsupported]；响应缺关键字段 → 抛 [SerializationException]，
     * 由 [fetchWithPolicy] 归为 [PanelError.BadResponse]。
     */
    suspend fun startAuthFlow(channel: ChannelInfo): PanelResult<AuthStart> =
        when (val dispatch = AuthFlowDispatch.resolve(AuthChannelRef(channel.key, channel.provider, channel.realm))) {
            is AuthDispatch.Unsupported -> PanelResult.Err(PanelError.Unsupported(dispatch.reason))
            is AuthDispatch.Supported -> fetch({ endpoint, apiKey ->
                startAuthFlowRequest(endpoint, apiKey, dispatch)
            }) { body ->
                // 解析不出发起结果时抛 SerializationException → BadResponse。
                AuthFlowStartParser.parse(dispatch.protocol, channel.key, body)
                    ?: throw SerializationException("授权发起响应缺少关键字段（ok/句柄/授权地址）")
            }
        }

    /**
     * 启动一个登录会话（POST/GET 由协议决定）。
     */
    private suspend fun startAuthFlowRequest(
        endpoint: PanelApi.Endpoint,
        token: String,
        dispatch: AuthDispatch,
    ): PanelResult<String> {
        // The cast relies on the only shown caller, startAuthFlow, which passes the dispatch from
        // its Supported branch.
        val d = dispatch as AuthDispatch.Supported   // 调用方保证为 Supported
        // The protocol decides the HTTP verb, and both branches use the same startPath.
        return if (d.protocol.startIsPost)
            // A body is sent only when startBody is AuthStartBody.Json; any other kind of start
            // body yields a null body on the POST.
            api.post(endpoint, token, d.protocol.startPath, (d.startBody as? AuthStartBody.Json)?.raw)
        else api.get(endpoint, token, d.protocol.startPath)
    }

    /**
     * 单次轮询授权结果，返回原始 body 串。
     *
     * [AuthProtocol.pollIsPublic] 为真时经 [PanelApi.getPublic] 不带鉴权发起，鉴权失败也不清凭据
     * （[fetchPublic]）；否则走已认证的 [fetch]。[handle] 为空白时抛 [IllegalArgumentException]。
     */
    suspend fun pollAuthFlow(protocol: AuthProtocol, handle: String): PanelResult<String> {
        // Validated before any credentials are loaded, so a blank handle throws instead of
        // returning an Err.
        require(handle.isNotBlank()) { "授权轮询句柄不能为空" }
        // The handle travels as a single query parameter whose name comes from the protocol.
        val query = listOf(protocol.pollHandleParam to handle)
        // Even the public branch goes through fetchWithPolicy, so stored credentials are still
        // required for the base URL; without them the result is NotConfigured. The API key is
        // ignored through the `_` parameter, and an AuthInvalid from this poll leaves credentials
        // and cache intact.
        return if (protocol.pollIsPublic) {
            // 公开轮询：不带 Master-Key。
            fetchPublic({ endpoint, _ -> api.getPublic(endpoint, protocol.pollPath, query) }) { it }
        } else {
            // The identity decoder returns the raw body, leaving parsing to the caller. As a
            // result, no SerializationException can arise from this call.
            fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, protocol.pollPath, query) }) { it }
        }
    }

    /** 中转站导入（POST `/panel/api/accounts/relay-import`）。 */
    suspend fun importRelay(base: String, key: String): PanelResult<RelayImportResult> =
        fetch({ endpoint, apiKey -> importRelayRequest(endpoint, apiKey, base, key) }) { body ->
            json.decodeFromString(RelayImportResult.serializer(), body)
        }

    /** 发起「中转导入」(POST accounts/relay-import) 请求：endpoint+认证+JSON 正文 */
    private suspend fun importRelayRequest(
        endpoint: PanelApi.Endpoint,
        token: String,
        base: String,
        key: String,
    ): PanelResult<String> =
        api.post(endpoint, token, PATH_RELAY_IMPORT,
            body = encodeBody(RelayImportRequest.serializer(), RelayImportRequest(base, key)))

    /** Cockpit 导入（`/panel/api/import/cockpit`，原样透传 JSON 文本）。 */
    suspend fun importCockpit(jsonText: String): PanelResult<CockpitImportResult> =
        fetch({ endpoint, apiKey -> api.post(endpoint, apiKey, PATH_COCKPIT_IMPORT, jsonText) }) { body ->
            json.decodeFromString(CockpitImportResult.serializer(), body)
        }

    /** 模型目录（`/panel/api/models`）。 */
    suspend fun modelCatalog(): PanelResult<ModelCatalogResponse> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_MODELS, public = true) }) { body ->
            json.decodeFromString(ModelCatalogResponse.serializer(), body)
        }

    /** 模型自测报告（`/panel/api/model_probes`）。 */
    suspend fun modelProbes(): PanelResult<ModelProbeReport> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_MODEL_PROBES) }) { body ->
            json.decodeFromString(ModelProbeReport.serializer(), body)
        }

    /** 运行日志快照（`/panel/api/logs`）。 */
    suspend fun runLogSnapshot(): PanelResult<RunLogSnapshot> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_LOGS) }) { body ->
            json.decodeFromString(RunLogSnapshot.serializer(), body)
        }

    /** 请求级指标（`/panel/api/request_metrics`）。 */
    suspend fun requestMetrics(): PanelResult<RequestMetrics> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_REQUEST_METRICS) }) { body ->
            json.decodeFromString(RequestMetrics.serializer(), body)
        }

    /** 上游错误统计（`/panel/api/errors`）。 */
    suspend fun errorStats(): PanelResult<ErrorStatsSnapshot> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_ERRORS) }) { body ->
            json.decodeFromString(ErrorStatsSnapshot.serializer(), body)
        }

    /**
     * 刷新模型目录 + 自测报告进缓存（先目录后自测）。
     *
     * 目录失败 → 缓存记录错误并返回 Err。自测鉴权失败 → 缓存记录错误并返回 Err；
     * 自测其他失败 → 沿用刷新前的自测结果并记下该错误，返回 Ok。
     */
    suspend fun refreshModelCatalog(): PanelResult<ModelCatalogCache.Snapshot> {
        // Holds the model catalog result; it goes through fetch, so an AuthInvalid here has
        // already cleared credentials and the cache.
        val overview = modelCatalog()
        // When the catalog fails, probes are never requested, and the cache only records the
        // error.
        if (overview is PanelResult.Err) {
            catalogCache.recordFailure(overview.error)
            return PanelResult.Err(overview.error)
        }
        // Only an Ok result reaches this line, because the Err case returned above.
        val catalog = (overview as PanelResult.Ok).value
        // The snapshot must be taken before modelProbes runs, because an AuthInvalid inside that
        // call clears catalogCache. Only this earlier copy can keep the pre-refresh probes for the
        // fallback below.
        val previous = catalogCache.current()
        return when (val probes = modelProbes()) {
            is PanelResult.Ok -> {
                // Fresh catalog and probes are stored together, stamped with the wall-clock time
                // in milliseconds. The returned snapshot is read back from the cache, not built
                // locally.
                catalogCache.recordSuccess(catalog, probes.value, System.currentTimeMillis())
                PanelResult.Ok(catalogCache.current())
            }
            is PanelResult.Err -> {
                // By the time this check runs, fetch has already cleared credentials and the
                // cache. recordFailure then leaves the error visible in the emptied cache.
                if (probes.error is PanelError.AuthInvalid) {
                    catalogCache.recordFailure(probes.error)
                    PanelResult.Err(probes.error)
                } else {
                    // The new catalog is stored with the probes from before this refresh, plus the
                    // probe error as a fourth argument. The UI can then show a current catalog
                    // with stale probes and a warning.
                    catalogCache.recordSuccess(
                        catalog,
                        previous.probes,
                        System.currentTimeMillis(),
                        probes.error,
                    )
                    // A partial refresh is reported as Ok; the probe error is visible only through
                    // the cached snapshot.
                    PanelResult.Ok(catalogCache.current())
                }
            }
        }
    }

    /** 扫描全部账号任务（POST `/panel/api/tasks/scan_all`），只保留 [usableScanAccounts] 筛出的账号。 */
    suspend fun scanAllTasks(): PanelResult<TaskScanResponse> =
        fetch({ endpoint, apiKey ->
            api.post(endpoint, apiKey, PATH_TASKS_SCAN_ALL, public = true)
        }) { body ->
            val scan = json.decodeFromString(TaskScanResponse.serializer(), body)
            // Only the accounts list is replaced, with the subset kept by usableScanAccounts; copy
            // keeps every other response field unchanged.
            scan.copy(accounts = scan.usableScanAccounts())
        }

    /** 启动任务队列（POST `/panel/api/tasks/run_queue`）。 */
    suspend fun runTaskQueue(
        concurrency: Int,
        growth: Boolean,
    ): PanelResult<TaskQueueRunResponse> =
        fetch({ endpoint, apiKey -> runTaskQueueRequest(endpoint, apiKey, concurrency, growth) }) { body ->
            json.decodeFromString(TaskQueueRunResponse.serializer(), body)
        }

    /** 发起「运行任务队列」(POST tasks/run_queue) 请求：endpoint+认证+JSON 正文，允许空响应 */
    private suspend fun runTaskQueueRequest(
        endpoint: PanelApi.Endpoint,
        token: String,
        concurrency: Int,
        growth: Boolean,
    ): PanelResult<String> =
        api.post(endpoint, token, PATH_TASKS_RUN_QUEUE,
            body = encodeBody(TaskQueueRunRequest.serializer(), TaskQueueRunRequest(concurrency, growth)),
            allowEmptyOk = true)

    /** 任务队列快照（`/panel/api/tasks/queue`）。 */
    suspend fun taskQueue(): PanelResult<TaskQueueSnapshot> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_TASKS_QUEUE) }) { body ->
            json.decodeFromString(TaskQueueSnapshot.serializer(), body)
        }

    /** 额度包清单（`/panel/api/packages`）。 */
    suspend fun packages(): PanelResult<PackagesResponse> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_PACKAGES, public = true) }) { body ->
            json.decodeFromString(PackagesResponse.serializer(), body)
        }

    /** 学生认证 voucher 池（`/panel/api/school/vouchers`）。 */
    suspend fun schoolVouchers(): PanelResult<SchoolVouchersResponse> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_SCHOOL_VOUCHERS, public = true) }) { body ->
            json.decodeFromString(SchoolVouchersResponse.serializer(), body)
        }

    // ── 批量触发 ──

    /** 批量签到（空体 POST）。 */
    suspend fun checkinAll(): PanelResult<BatchStartResponse> =
        fetch({ endpoint, apiKey -> api.post(endpoint, apiKey, PATH_CHECKIN_ALL) }) { body ->
            json.decodeFromString(BatchStartResponse.serializer(), body)
        }

    /** 批量旅行（空体 POST）。 */
    suspend fun travelAll(): PanelResult<BatchStartResponse> =
        fetch({ endpoint, apiKey -> api.post(endpoint, apiKey, PATH_TRAVEL_ALL) }) { body ->
            json.decodeFromString(BatchStartResponse.serializer(), body)
        }

    /** 批量活动（空体 POST）。 */
    suspend fun activityAll(): PanelResult<BatchStartResponse> =
        fetch({ endpoint, apiKey -> api.post(endpoint, apiKey, PATH_ACTIVITY_ALL) }) { body ->
            json.decodeFromString(BatchStartResponse.serializer(), body)
        }

    /** 批量保活（空体 POST）。 */
    suspend fun keepaliveAll(): PanelResult<BatchStartResponse> =
        fetch({ endpoint, apiKey -> api.post(endpoint, apiKey, PATH_KEEPALIVE_ALL) }) { body ->
            json.decodeFromString(BatchStartResponse.serializer(), body)
        }

    /** 批量余额查询。 */
    suspend fun balanceAll(): PanelResult<BalanceAllResponse> =
        fetch({ endpoint, apiKey -> api.post(endpoint, apiKey, PATH_BALANCE_ALL, public = true) }) { body ->
            json.decodeFromString(BalanceAllResponse.serializer(), body)
        }

    // ── 配置 ──

    /** 面板配置（`/panel/api/config`，只读）。 */
    suspend fun panelConfig(): PanelResult<PanelConfigResponse> =
        fetch({ endpoint, apiKey -> api.get(endpoint, apiKey, PATH_CONFIG) }) { body ->
            json.decodeFromString(PanelConfigResponse.serializer(), body)
        }

    /** 清除本机凭据。 */
    suspend fun clearCredentials() {
        // Clears the stored credentials only. Unlike the authentication-failure path in
        // fetchWithPolicy, catalogCache is left as it is.
        credentials.clear()
    }

    /**
     * 需鉴权端点的统一取数：
     * - 无凭据 → [PanelError.NotConfigured]（不发请求）
     * - [PanelError.AuthInvalid] → 清除凭据与模型目录缓存
     * - 其他错误原样透传；成功 → 在 [Dispatchers.Default] 上调 [decoder] 解析，解析异常 → [PanelError.BadResponse]
     */
    private suspend fun <T> fetch(
        request: suspend (PanelApi.Endpoint, String) -> PanelResult<String>,
        decoder: (String) -> T,
    ): PanelResult<T> = fetchWithPolicy(clearOnAuthInvalid = true, request, decoder)

    /** 同 [fetch]，但鉴权失败时不清凭据。 */
    private suspend fun <T> fetchPublic(
        request: suspend (PanelApi.Endpoint, String) -> PanelResult<String>,
        decoder: (String) -> T,
    ): PanelResult<T> = fetchWithPolicy(clearOnAuthInvalid = false, request, decoder)

    /**
     * 取数 + 解析的统一错误策略。[clearOnAuthInvalid] 决定鉴权失败时是否清本机凭据与模型目录缓存。
     */
    private suspend fun <T> fetchWithPolicy(
        clearOnAuthInvalid: Boolean,
        request: suspend (PanelApi.Endpoint, String) -> PanelResult<String>,
        decoder: (String) -> T,
    ): PanelResult<T> {
        // Credentials are loaded fresh on every call. When none are stored, the request lambda is
        // never invoked and the result is NotConfigured.
        val connection = credentials.load() ?: return PanelResult.Err(PanelError.NotConfigured)
        // The endpoint is rebuilt from the stored profile's base URL on each call, so an updated
        // profile takes effect on the next request.
        val endpoint = PanelApi.Endpoint(connection.profile.baseUrl)
        // The stored API key is passed as the lambda's second argument. Public lambdas may ignore
        // it.
        return when (val raw = request(endpoint, connection.apiKey)) {
            is PanelResult.Err -> {
                // 只有 clearOnAuthInvalid 为真时，鉴权失败才清凭据与缓存
                if (clearOnAuthInvalid && raw.error is PanelError.AuthInvalid) {
                    // Credentials are cleared before the cache. After this, later calls fail with
                    // NotConfigured until new credentials are saved.
                    credentials.clear()
                    catalogCache.clear()
                }
                // The Err is rebuilt with the same error because the result type changes from
                // PanelResult<String> to PanelResult<T>.
                PanelResult.Err(raw.error)
            }
            is PanelResult.Ok ->
                try {
                    // Decoding runs on the Default dispatcher rather than the caller's context,
                    // and the result is wrapped in Ok. startAuthFlow's null-result check throws
                    // from inside this block too.
                    PanelResult.Ok(withContext(Dispatchers.Default) { decoder(raw.value) })
                } catch (e: SerializationException) {
                    // Only SerializationException becomes BadResponse; other exception types from
                    // the decoder are not caught here. A null exception message is replaced by the
                    // fallback text 解析失败.
                    PanelResult.Err(PanelError.BadResponse("响应结构不符合契约：${e.message ?: "解析失败"}"))
                }
        }
    }

    /**
     * Holds the version contract, the log limits and all endpoint paths. Templates containing
     * {uid} are filled by portalUserPath.
     */
    companion object {
        /** 本 App 支持的后端 API 版本集合。 */
        val SUPPORTED_API_VERSIONS: Set<Int> = setOf(1)

        /** 请求日志默认条数。 */
        const val DEFAULT_LOG_LIMIT = 200

        /** 请求日志条数上限。 */
        const val MAX_LOG_LIMIT = 1000

        /**
         * accountOperation appends "/<uid>/<segment>" to this base.
         */
        private const val PATH_ACCOUNTS = "/panel/api/accounts"
        const val PATH_ACCOUNT_TASKS = "/panel/api/accounts/{uid}/tasks"
        private const val PATH_ACTIVITY_ALL = "/panel/api/activity_all"
        private const val PATH_BALANCE_ALL = "/panel/api/balance_all"
        private const val PATH_CHANNELS = "/panel/api/channels"
        private const val PATH_CHECKIN_ALL = "/panel/api/checkin_all"
        private const val PATH_COCKPIT_IMPORT = "/panel/api/import/cockpit"
        private const val PATH_CONFIG = "/panel/api/config"
        private const val PATH_ERRORS = "/panel/api/errors"
        private const val PATH_KEEPALIVE_ALL = "/panel/api/keepalive_all"
        const val PATH_LOGIN_REGIONS = "/panel/api/login/regions"
        private const val PATH_LOGS = "/panel/api/logs"
        /**
         * Requested first by refreshModelCatalog; a failure here stops the refresh before probes
         * are requested.
         */
        private const val PATH_MODELS = "/panel/api/models"
        /**
         * Requested second by refreshModelCatalog. A failure other than AuthInvalid keeps the
         * previous probe results.
         */
        private const val PATH_MODEL_PROBES = "/panel/api/model_probes"
        /**
         * Shared by handshake and refreshOverview, which differ only in how they interpret the
         * decoded body.
         */
        private const val PATH_OVERVIEW = "/panel/api/overview"
        private const val PATH_PACKAGES = "/panel/api/packages"
        private const val PATH_PORTAL_USERS = "/panel/api/portal/users"
        /**
         * portalUserPath replaces {uid} with the decimal uid, so uid 42 gives
         * "/panel/api/portal/users/42/budget". The other per-user templates below work the same
         * way.
         */
        private const val PATH_PORTAL_USER_BUDGET = "/panel/api/portal/users/{uid}/budget"
        private const val PATH_PORTAL_USER_DELETE = "/panel/api/portal/users/{uid}/delete"
        private const val PATH_PORTAL_USER_DISABLE = "/panel/api/portal/users/{uid}/disable"
        private const val PATH_PORTAL_USER_LIMITS = "/panel/api/portal/users/{uid}/limits"
        private const val PATH_PORTAL_USER_MODELS = "/panel/api/portal/users/{uid}/models"
        private const val PATH_PORTAL_USER_RENAME = "/panel/api/portal/users/{uid}/rename"
        private const val PATH_PORTAL_USER_RESET = "/panel/api/portal/users/{uid}/reset"
        /**
         * Sits under the accounts prefix but is fixed; no uid is inserted.
         */
        private const val PATH_RELAY_IMPORT = "/panel/api/accounts/relay-import"
        private const val PATH_REQUEST_LOGS = "/panel/api/request_logs"
        private const val PATH_REQUEST_METRICS = "/panel/api/request_metrics"
        private const val PATH_SCHOOL_VOUCHERS = "/panel/api/school/vouchers"
        private const val PATH_TASKS_QUEUE = "/panel/api/tasks/queue"
        /**
         * runTaskQueueRequest posts here with allowEmptyOk set to true.
         */
        private const val PATH_TASKS_RUN_QUEUE = "/panel/api/tasks/run_queue"
        /**
         * The scan response from this endpoint is filtered by usableScanAccounts before being
         * returned.
         */
        private const val PATH_TASKS_SCAN_ALL = "/panel/api/tasks/scan_all"
        private const val PATH_TRAVEL_ALL = "/panel/api/travel_all"
        const val PATH_USAGE = "/panel/api/usage"
    }
}
