/*
 * Builds a read-only service status screen that shows only whitelisted, non-sensitive config
 * fields. The screen fetches the panel config from the session whenever it is started, and keys
 * that fetch on a reload counter so that Retry starts it again. Each successful response is mapped
 * through visibleConfigRows: every whitelist spec is resolved by its key path, then turned into
 * Text, Flag or Missing by its format. The rows are split into two sections and rendered as cards.
 * A failed fetch keeps the last good response on screen with an error note. A copy action puts the
 * panel address on the clipboard, and it is hidden when the read-only filter leaves no actions.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PanelConfigResponse
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.DeepCard
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.HDivider
import com.milevo.admin.ui.components.InfoRow
import com.milevo.admin.ui.components.OutlineButton
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.SectionTitle
import com.milevo.admin.ui.components.rememberDelayedLoading
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.onDeepMuted
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.soft

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** 敏感字段特征片段（小写匹配）。命中任一即拒绝展示。 */
private val SENSITIVE_KEY_TOKENS =
  listOf(
    "api_key",
    "apikey",
    "secret",
    "token",
    "cookie",
    "password",
    "passwd",
    "pass",
    "credential",
  )

/** 键名是否属于敏感字段（不区分大小写）。 */
fun isSensitiveConfigKey(name: String): Boolean {
  // Matching is by substring, so "pass" alone catches "password" and "passwd", and a key such as
  // "refresh_token_ttl" is rejected through "token".
  val lower = name.lowercase()
  return SENSITIVE_KEY_TOKENS.any { lower.contains(it) }
}

/** 允许展示哪些配置字段的白名单。 */
val CONFIG_WHITELIST: List<ConfigFieldSpec> =
  listOf(
    ConfigFieldSpec(R.string.cfg_row_config_path, emptyList(), ConfigSection.ServiceInfo),
    ConfigFieldSpec(R.string.cfg_row_access_url, listOf("portal", "base_url"), ConfigSection.ServiceInfo),
    ConfigFieldSpec(R.string.cfg_row_listen_port, listOf("listen"), ConfigSection.ServiceInfo, ConfigValueFormat.Port),
    ConfigFieldSpec(R.string.cfg_row_portal_users, listOf("portal", "enabled"), ConfigSection.PortalAndSchedule, ConfigValueFormat.Flag),
    ConfigFieldSpec(
      R.string.cfg_row_auto_maintain,
      listOf("schedule", "balance_refresh_enabled"),
      ConfigSection.PortalAndSchedule,
      ConfigValueFormat.Flag,
      onRes = R.string.cfg_flag_running,
      offRes = R.string.cfg_flag_stopped,
    ),
    ConfigFieldSpec(R.string.cfg_row_session_keep, listOf("portal", "session_ttl"), ConfigSection.PortalAndSchedule),
  )

/**
 * 按 [whitelist] 把 `config` 解析成可展示行——只按路径读取白名单字段。
 *
 * 字段缺失或不是标量时落 [ConfigValue.Missing]，不抛异常；路径中含敏感键的字段直接跳过。
 * 路径为空的字段取调用方传入的 [configPath]。
 */
fun visibleConfigRows(
  config: JsonObject,
  configPath: String? = null,
  whitelist: List<ConfigFieldSpec> = CONFIG_WHITELIST,
): List<ConfigRow> =
  whitelist.mapNotNull { spec ->
    // 白名单本身也不得包含敏感键。
    if (spec.path.any(::isSensitiveConfigKey)) return@mapNotNull null
    // The rows keep whitelist order, and the screen relies on that order when it splits them by
    // section.
    val element =
      if (spec.path.isEmpty()) {
        // An empty path means the value does not come from the JSON. A null or blank configPath
        // yields null here, which toConfigValue renders as Missing.
        configPath?.takeIf { it.isNotBlank() }?.let(::JsonPrimitive)
      } else {
        atPath(config, spec.path)
      }
    ConfigRow(
      labelRes = spec.labelRes,
      section = spec.section,
      value = element.toConfigValue(spec),
    )
  }

/** 沿 [path] 取 `config` 下的节点；任一段缺失 / 非对象 → null（不抛）。 */
private fun atPath(
  config: JsonObject,
  path: List<String>,
): JsonElement? {
  // Tracing ["portal", "enabled"]: the walk takes config["portal"], which must be an object, and
  // then its "enabled". If "portal" is a string, the cast yields null and the walk returns null.
  var node: JsonElement? = config
  for (key in path) {
    // A key holding JSON null gives a non-null JsonNull, so the walk goes on. It fails only at the
    // next cast, or is returned as is when it is the last segment.
    node = (node as? JsonObject)?.get(key) ?: return null
  }
  return node
}

/** 把一个 [JsonElement] 按 [spec.format] 解读成 [ConfigValue]；非标量 / null → [ConfigValue.Missing]（不抛）。 */
private fun JsonElement?.toConfigValue(spec: ConfigFieldSpec): ConfigValue {
  // Objects and arrays fail the cast, and an explicit JsonNull is also excluded, so only real
  // scalars reach the format switch.
  val primitive = this as? JsonPrimitive ?: return ConfigValue.Missing
  if (primitive is JsonNull) return ConfigValue.Missing
  // Each branch yields null for a value it cannot use: blank text for Text and Port, or a
  // non-boolean for Flag. The trailing elvis then turns that null into Missing.
  return when (spec.format) {
    ConfigValueFormat.Text -> primitive.content.takeIf { it.isNotBlank() }?.let { ConfigValue.Text(it) }
    ConfigValueFormat.Port -> primitive.content.takeIf { it.isNotBlank() }?.let { ConfigValue.Text(listenPortText(it)) }
    // The labels for true and false come from the spec, which lets the auto-maintain row read
    // running/stopped instead of the default labels.
    ConfigValueFormat.Flag ->
      primitive.booleanOrNull?.let {
        ConfigValue.Flag(on = it, onRes = spec.onRes, offRes = spec.offRes)
      }
  } ?: ConfigValue.Missing
}

/** 监听端口展示：去掉最后一个 `:` 及之前的地址前缀，只留端口；取不到时返回去空白后的原文。 */
private fun listenPortText(raw: String): String {
  val trimmed = raw.trim()
  // If there is no colon, the whole trimmed text is kept. A value of "[::1]:443" becomes "443".
  val colon = trimmed.substringAfterLast(':', missingDelimiterValue = trimmed)
  // For "host:" the part after the colon is empty, so the whole "host:" is shown rather than a
  // blank cell.
  return colon.ifBlank { trimmed }
}

/** 可见的动作：只读模式下去掉会变更服务器的动作。 */
fun visibleConfigActions(
  readOnly: Boolean,
  actions: List<ConfigAction> = ConfigAction.entries,
): List<ConfigAction> = actions.filterNot { readOnly && it.mutatesServer }

/**
 * 服务状态页（只读）。展示白名单内的配置字段，敏感凭据不展示；可复制面板访问地址。
 *   - 字段缺失 → 显示「未提供」。
 *   - 复制失败 → 通过 [showMessage] 提示。
 */
@Composable
fun ReadOnlyConfigScreen(
  session: AppSession,
  onBack: () -> Unit,
  showMessage: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  val lifecycle = LocalLifecycleOwner.current
  val clipboard = LocalClipboardManager.current
  // response is replaced only on success, and error is cleared only on success. After a failed
  // refresh, both are non-null.
  var response by remember { mutableStateOf<PanelConfigResponse?>(null) }
  var error by remember { mutableStateOf<PanelError?>(null) }
  var loading by remember { mutableStateOf(false) }
  // Retry increments this counter, which changes the LaunchedEffect key and restarts the fetch.
  var reloadToken by remember { mutableStateOf(0) }

  LaunchedEffect(lifecycle, reloadToken) {
    // The fetch runs each time the lifecycle enters STARTED, and it is cancelled when the
    // lifecycle drops below that state. Returning to the screen therefore reloads the config.
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
      loading = true
      try {
        // An Err leaves the previous response in place, so data already shown is not wiped by a
        // failed refresh.
        when (val result = session.panelConfig()) {
          is PanelResult.Ok -> {
            response = result.value
            error = null
          }
          is PanelResult.Err -> error = result.error
        }
      } finally {
        loading = false
      }
    }
  }

  // These are local snapshots, so the smart casts on null checks below work on stable values.
  val resp = response
  val err = error
  // 从成功响应派生；失败时保留旧值。按段拆分（服务信息 / Portal 与调度）。
  val serviceInfoRows = remember(resp) { resp?.let { visibleConfigRows(it.config, it.path) } ?: emptyList() }
  // The rows are filtered from one remembered list. A section with no rows still renders as an
  // empty card.
  val infoRows = serviceInfoRows.filter { it.section == ConfigSection.ServiceInfo }
  val portalRows = serviceInfoRows.filter { it.section == ConfigSection.PortalAndSchedule }

  val copiedMsg = stringResource(R.string.cfg_copied)
  val copyFailedMsg = stringResource(R.string.cfg_copy_failed)
  // 访问地址来自会话保存的连接配置；为空时复制直接提示失败。
  val accessUrl = session.profile?.baseUrl?.takeIf { it.isNotBlank() }?.let { "$it/panel/" }
  // The loading flag is true only before the first result of any kind, and a later reload does not
  // hide the shown data.
  val showLoading = rememberDelayedLoading(resp == null && err == null)

  Box(modifier = modifier.fillMaxSize().background(paper)) {
    Column(modifier = Modifier.fillMaxSize()) {
      ScreenTopBar(stringResource(R.string.cfg_title), onBack = onBack)
      Column(
        modifier =
          Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
      ) {
        Spacer(Modifier.height(12.dp))
        ReadOnlyBanner()
        // The dark banner is always shown. This second notice appears only when the session is in
        // read-only mode.
        if (session.readOnlyMode) {
          Spacer(Modifier.height(10.dp))
          Text(
            text = stringResource(R.string.ov_readonly_banner),
            modifier =
              Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(soft)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = secondary,
            fontSize = 12.sp,
            lineHeight = 18.sp,
          )
        }
        Spacer(Modifier.height(20.dp))
        // There are three states: an error with nothing to show, still waiting for a first
        // response, and data, which may carry a stale-error note below it.
        if (resp == null && err != null) {
          AsterCard {
            EmptyState(
              stringResource(R.string.cfg_load_failed, err.asText()),
              action = {
                OutlineButton(stringResource(R.string.cfg_retry), onClick = { reloadToken++ })
              },
            )
          }
        } else if (resp == null) {
          // The card is always laid out, but its text appears only once showLoading is true.
          AsterCard {
            if (showLoading) {
              EmptyState(stringResource(R.string.cfg_loading))
            }
          }
        } else {
          SectionTitle(stringResource(R.string.cfg_section_service))
          Spacer(Modifier.height(12.dp))
          ConfigCard(rows = infoRows)
          Spacer(Modifier.height(24.dp))
          SectionTitle(stringResource(R.string.cfg_section_portal))
          Spacer(Modifier.height(12.dp))
          ConfigCard(rows = portalRows)
          // Here the data is from an earlier success and the latest refresh failed, so both are
          // shown.
          if (err != null) {
            Spacer(Modifier.height(12.dp))
            Text(
              text = stringResource(R.string.cfg_load_failed, err.asText()),
              modifier =
                Modifier
                  .fillMaxWidth()
                  .clip(RoundedCornerShape(10.dp))
                  .background(soft)
                  .padding(horizontal = 12.dp, vertical = 10.dp),
              color = secondary,
              fontSize = 11.sp,
              lineHeight = 16.sp,
            )
          }
        }
        Spacer(Modifier.height(20.dp))
        SecretInfoCard()
        Spacer(Modifier.height(18.dp))
        // 只读模式下只展示不改服务器的动作。
        if (visibleConfigActions(session.readOnlyMode).isNotEmpty()) {
          // The button is one fixed copy action. The list only decides whether it is visible.
          val copyLabel = stringResource(R.string.cfg_copy_panel)
          // Keying on the URL and the messages rebuilds the lambda when the profile or the locale
          // strings change, so it never copies a stale address.
          val onCopy =
            remember(clipboard, accessUrl, copiedMsg, copyFailedMsg, showMessage) {
              {
                // accessUrl 为 null 时直接提示失败，不访问剪贴板。
                val ok = accessUrl != null && runCatching { clipboard.setText(AnnotatedString(accessUrl)) }.isSuccess
                showMessage(if (ok) copiedMsg else copyFailedMsg)
              }
            }
          // A base URL is copied with "/panel/" appended. An exception from the clipboard is
          // caught by runCatching and reported as a failure message.
          OutlineButton(copyLabel, onClick = onCopy)
        }
        Spacer(Modifier.height(28.dp))
      }
    }
  }
}

/** 内联深色卡（非 Dialog），用 [DeepCard] 展示。 */
@Composable
private fun ReadOnlyBanner() {
  DeepCard {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
      Text(stringResource(R.string.cfg_readonly_title), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(6.dp))
      Text(stringResource(R.string.cfg_readonly_note), color = onDeepMuted, fontSize = 12.sp, lineHeight = 18.sp)
    }
  }
}

/** 过滤后的字段卡片：逐行展示 label / value，行间加分隔线。 */
@Composable
private fun ConfigCard(rows: List<ConfigRow>) {
  AsterCard {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
      // A divider goes before every row except the first, so n rows get n−1 dividers.
      rows.forEachIndexed { i, row ->
        if (i > 0) HDivider()
        InfoRow(
          label = stringResource(row.labelRes),
          value = row.value.render(),
          modifier = Modifier.padding(vertical = 15.dp),
        )
      }
    }
  }
}

/** 把 [ConfigValue] 渲染成展示文本（在 composable 作用域解析 string resource）。 */
@Composable
private fun ConfigValue.render(): String =
  when (this) {
    is ConfigValue.Text -> text
    is ConfigValue.Flag -> stringResource(if (on) onRes else offRes)
    // Flag picks between its own two resources. Missing always uses the shared "not provided"
    // text.
    ConfigValue.Missing -> stringResource(R.string.value_not_provided)
  }

/** 凭据说明卡片。 */
@Composable
private fun SecretInfoCard() {
  // The card has only static text and shows no config values.
  Column(
    modifier =
      Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(14.dp))
        .background(soft)
        .padding(16.dp),
  ) {
    Text(
      stringResource(R.string.cfg_secret_title),
      color = ink,
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(8.dp))
    Text(
      stringResource(R.string.cfg_secret_body),
      color = secondary,
      fontSize = 11.sp,
      lineHeight = 17.sp,
    )
  }
}
