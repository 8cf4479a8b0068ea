/*
 * Shows one screen that fetches package and school-voucher data for the session's accounts and
 * lists them per account under two tabs. All state lives in remembered values inside
 * PackagesVouchersScreen, and a LaunchedEffect keyed on a reload counter fills them, one request
 * after the other. The two LazyListScope extensions turn each response and its error into list
 * items, and the card composables render each account. A voucher code's copy link flows back
 * through the onCopy callback to the clipboard and the message callback.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PackageAccount
import com.milevo.admin.data.dto.PackageItem
import com.milevo.admin.data.dto.PackagesResponse
import com.milevo.admin.data.dto.SchoolVoucher
import com.milevo.admin.data.dto.SchoolVouchersResponse
import com.milevo.admin.data.dto.VoucherAccount
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.HDivider
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.components.WarningCard
import com.milevo.admin.ui.formatCount
import com.milevo.admin.ui.theme.Secondary
import com.milevo.admin.ui.theme.Teal
import com.milevo.admin.ui.theme.danger
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.soft
import java.time.OffsetDateTime

/**
 * Shown inside a package account card whose packages list is empty. This is different from the
 * case where a response has no accounts at all.
 */
private val PvEmptyList: @Composable () -> Unit = {
    EmptyState(
        title = stringResource(R.string.pv_packages_empty),
        hint = stringResource(R.string.pv_packages_empty_hint),
    )
}

/**
 * Used by both tabs when a loaded response holds no accounts, so both tabs show the same
 * accounts-empty text.
 */
private val PvEmptyAccounts: @Composable () -> Unit = {
    EmptyState(
        title = stringResource(R.string.pv_accounts_empty),
        hint = stringResource(R.string.pv_accounts_empty_hint),
    )
}

/**
 * Shown inside a voucher account card that has no error and an empty voucher list.
 */
private val PvEmptyVouchers: @Composable () -> Unit = {
    EmptyState(
        title = stringResource(R.string.pv_vouchers_empty),
        hint = stringResource(R.string.pv_vouchers_empty_hint),
    )
}

@Composable
fun PackagesVouchersScreen(
    session: AppSession,
    onBack: () -> Unit,
    showMessage: (String) -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val loading = remember { mutableStateOf(false) }
    // The effect below is keyed on this counter, so each increment from the refresh link cancels
    // any running load and starts a new one.
    val reloadToken = remember { mutableStateOf(0) }
    // A failed request leaves this value as it was, so data from an earlier success stays on
    // screen next to the new error.
    val packages = remember { mutableStateOf<PackagesResponse?>(null) }
    val packagesError = remember { mutableStateOf<PanelError?>(null) }
    val vouchers = remember { mutableStateOf<SchoolVouchersResponse?>(null) }
    val vouchersError = remember { mutableStateOf<PanelError?>(null) }
    // Switching tabs only changes which items the list builds. Both responses stay in state, and
    // nothing is requested again.
    val tab = remember { mutableStateOf(PackagesTab.Packages) }

    // Asks the panel for the packages, then the vouchers, and keeps the result or error of each;
    // the loading flag comes down in every case, even when a request throws.
    LaunchedEffect(reloadToken.value) {
        loading.value = true
        try {
            // The packages request finishes before the vouchers request starts, so a slow packages
            // answer also delays the vouchers.
            when (val result = session.packages()) {
                is PanelResult.Ok -> {
                    packages.value = result.value
                    packagesError.value = null
                }
                is PanelResult.Err -> packagesError.value = result.error
            }
            when (val result = session.schoolVouchers()) {
                is PanelResult.Ok -> {
                    vouchers.value = result.value
                    vouchersError.value = null
                }
                is PanelResult.Err -> vouchersError.value = result.error
            }
        } finally {
            loading.value = false
        }
    }

    // Any exception thrown by the clipboard write is caught here and reported with the copy-failed
    // message instead of crashing the screen.
    val onCopy: (String) -> Unit = { code ->
        runCatching { clipboard.setText(AnnotatedString(code)) }
            .onSuccess { showMessage(context.getString(R.string.pv_voucher_copied)) }
            .onFailure { showMessage(context.getString(R.string.pv_voucher_copy_failed)) }
    }

    Column(modifier = Modifier.fillMaxSize().background(paper)) {
        ScreenTopBar(stringResource(R.string.pv_title), onBack = onBack) {
            // The refresh link in the top bar: disabled while loading; a click bumps the reload
            // token.
            val refreshLabel = stringResource(R.string.cat_refresh)
            Text(
                text = refreshLabel,
                modifier =
                    Modifier.clickable(enabled = !loading.value) { reloadToken.value += 1 }.padding(6.dp),
                color = if (loading.value) Secondary else Teal,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The weight makes the list take all the height left under the top bar. Each scroll area
        // gets extra bottom padding so the last card is not flush with the edge.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
        ) {
            // The first item always holds the subtitle and the tab row, so the tabs scroll with
            // the content instead of staying pinned.
            item {
                Text(stringResource(R.string.pv_subtitle), color = secondary, fontSize = 12.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PvTab(stringResource(R.string.pv_tab_packages), tab.value == PackagesTab.Packages) { tab.value = PackagesTab.Packages }
                    PvTab(stringResource(R.string.pv_tab_vouchers), tab.value == PackagesTab.Vouchers) { tab.value = PackagesTab.Vouchers }
                }
            }
            // Only the chosen tab's builder adds items here, and it runs again whenever the state
            // it reads changes.
            when (tab.value) {
                PackagesTab.Packages -> packagesTabContent(packages, packagesError)
                PackagesTab.Vouchers -> vouchersTabContent(vouchers, vouchersError, onCopy)
            }
            // The scope explanation is added after either tab's items, so it is always the last
            // entry in the list.
            item {
                Spacer(Modifier.height(18.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(soft)
                        .padding(16.dp)
                ) {
                    Text(stringResource(R.string.pv_scope_title), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.pv_scope_unit), color = secondary, fontSize = 11.sp, lineHeight = 17.sp)
                    Text(stringResource(R.string.pv_scope_voucher), color = secondary, fontSize = 11.sp, lineHeight = 17.sp)
                }
            }
        }
    }
}

/**
 * A request error on top (with the stale note while older data stays shown), loading before the
 * first answer, the accounts empty state, else one card per account.
 */
private fun LazyListScope.packagesTabContent(
    packages: MutableState<PackagesResponse?>,
    packagesError: MutableState<PanelError?>,
) {
    // The response is read once into a local value, so the warning, the null check and the
    // accounts list all work from the same snapshot.
    val response = packages.value
    packagesError.value?.let { error ->
        item {
            Spacer(Modifier.height(16.dp))
            WarningCard(
                title = stringResource(R.string.pv_load_failed),
                lines = listOfNotNull(error.asText(), response?.let { stringResource(R.string.pv_stale_note) }),
            )
        }
    }
    // If the first load fails there is no response yet, so only the warning shows and the loading
    // row is left out. With neither a response nor an error, the load is still pending.
    if (response == null) {
        if (packagesError.value == null) item { PvLoading() }
        return
    }
    if (response.accounts.isEmpty()) {
        item { PvEmptyAccounts() }
        return
    }
    // Each item draws its own 12dp spacer above the card, which spaces the cards apart and also
    // separates the first card from the tab row.
    items(response.accounts) { account ->
        Spacer(Modifier.height(12.dp))
        PackageAccountCard(account)
    }
}

/**
 * Follows the same order as the packages tab: warning first, then loading or empty state, then one
 * card per account. Only the warning title and the card type differ.
 */
private fun LazyListScope.vouchersTabContent(
    vouchers: MutableState<SchoolVouchersResponse?>,
    vouchersError: MutableState<PanelError?>,
    onCopy: (String) -> Unit,
) {
    val response = vouchers.value
    vouchersError.value?.let { error ->
        item {
            Spacer(Modifier.height(16.dp))
            WarningCard(
                title = voucherErrorText(VoucherErrorKind.Global, null).orEmpty(),
                lines = listOfNotNull(error.asText(), response?.let { stringResource(R.string.pv_stale_note) }),
            )
        }
    }
    if (response == null) {
        if (vouchersError.value == null) item { PvLoading() }
        return
    }
    if (response.accounts.isEmpty()) {
        item { PvEmptyAccounts() }
        return
    }
    items(response.accounts) { account ->
        Spacer(Modifier.height(12.dp))
        VoucherAccountCard(account, onCopy)
    }
}

/**
 * The selected tab swaps the colours, with ink as the background and white text. An unselected tab
 * is the reverse.
 */
@Composable
private fun PvTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) ink else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        color = if (selected) Color.White else ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun PvLoading() {
    Text(
        stringResource(R.string.pv_loading),
        modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
        color = secondary,
        fontSize = 13.sp,
    )
}

@Composable
private fun PvAccountHeader(nickname: String, uid: String, trailing: String?) {
    // The name column takes the weight, so the optional trailing pill stays at its natural width
    // on the right.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // When the nickname is blank the uid is shown as the title, which means it then
            // appears on both lines.
            Text(nickname.ifBlank { uid }, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(uid, color = secondary, fontSize = 11.sp)
        }
        if (trailing != null) StatusPill(trailing, PillKind.Neutral)
    }
}

/** An answered error wins over a notice; an account with neither lists its packages. */
private fun packageNoteKind(account: PackageAccount): PackageNoteKind = when {
    account.error != null -> PackageNoteKind.Error
    account.notice != null -> PackageNoteKind.Notice
    else -> PackageNoteKind.None
}

@Composable
private fun PackageAccountCard(account: PackageAccount) {
    AsterCard {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            PvAccountHeader(account.nickname, account.uid, null)
            Spacer(Modifier.height(12.dp))
            when (packageNoteKind(account)) {
                // An error that is set but blank still counts as an error and shows the
                // unknown-error text. For example, an error of "" gives the unknown message rather
                // than a line with an empty reason.
                PackageNoteKind.Error -> Text(
                    account.error?.takeIf(String::isNotBlank)?.let { stringResource(R.string.pv_error_line, it) }
                        ?: stringResource(R.string.pv_error_unknown),
                    color = danger, fontSize = 12.sp, lineHeight = 18.sp,
                )
                // A blank notice falls back to the unsupported-notice text.
                PackageNoteKind.Notice -> Text(
                    account.notice?.takeIf(String::isNotBlank) ?: stringResource(R.string.pv_notice_unsupported),
                    color = secondary, fontSize = 12.sp, lineHeight = 18.sp,
                )
                // A divider with spacing on both sides is drawn only before rows after the first
                // one, so there is no line above the first package or below the last.
                PackageNoteKind.None ->
                    if (account.packages.isEmpty()) PvEmptyList()
                    else account.packages.forEachIndexed { i, item ->
                        if (i > 0) {
                            Spacer(Modifier.height(10.dp))
                            HDivider()
                            Spacer(Modifier.height(10.dp))
                        }
                        PackageRow(item)
                    }
            }
        }
    }
}

@Composable
private fun PackageRow(item: PackageItem) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The package name takes the remaining width, and the size text sits at its natural width
        // on the right.
        Text(item.name, modifier = Modifier.weight(1f), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // A null size shows the unknown-size text rather than a number.
        Text(
            item.size?.let { formatCount(it) + " " + stringResource(R.string.pv_size_suffix) }
                ?: stringResource(R.string.pv_size_unknown),
            color = ink, fontSize = 13.sp,
        )
    }
    // The usage line appears only when both counts are known. For example, used 3 and size 10 give
    // the usage label followed by "3 / 10", each number passed through formatCount.
    if (item.used != null && item.size != null) {
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.pv_package_usage) + " " + formatCount(item.used) + " / " + formatCount(item.size),
            color = secondary, fontSize = 11.sp,
        )
    }
    Spacer(Modifier.height(4.dp))
    // Only the date part of the expiry is shown. A null or blank expiresAt shows the
    // expiry-unknown text.
    Text(
        dateText(item.expiresAt)?.let { stringResource(R.string.pv_voucher_valid_to, it) }
            ?: stringResource(R.string.pv_package_expiry_unknown),
        color = secondary, fontSize = 11.sp,
    )
}

/** A null error is none; a blank one is an error without a reason. */
private fun voucherErrorKind(account: VoucherAccount): VoucherErrorKind = when {
    account.error == null -> VoucherErrorKind.None
    account.error.isBlank() -> VoucherErrorKind.Missing
    else -> VoucherErrorKind.Server
}

@Composable
private fun voucherErrorText(kind: VoucherErrorKind, detail: String?): String? = when (kind) {
    VoucherErrorKind.None -> null
    VoucherErrorKind.Global -> stringResource(R.string.pv_voucher_global)
    // The server's reason is put into the error line. A null detail becomes an empty string, but
    // voucherErrorKind only yields Server for a non-blank error.
    VoucherErrorKind.Server -> stringResource(R.string.pv_voucher_error_line, detail.orEmpty())
    VoucherErrorKind.Missing -> stringResource(R.string.pv_voucher_error_unknown)
}

@Composable
private fun VoucherAccountCard(account: VoucherAccount, onCopy: (String) -> Unit) {
    // The account's own error is passed as the detail, and the kind decides whether it is used at
    // all.
    val errorText = voucherErrorText(voucherErrorKind(account), account.error)
    AsterCard {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            PvAccountHeader(
                account.nickname, account.uid,
                if (errorText == null) stringResource(R.string.pv_vouchers_count, account.vouchers.size) else null,
            )
            Spacer(Modifier.height(12.dp))
            // An error replaces the whole voucher list, even if the account also carries vouchers.
            if (errorText != null) {
                Text(errorText, color = danger, fontSize = 12.sp, lineHeight = 18.sp)
            } else if (account.vouchers.isEmpty()) {
                PvEmptyVouchers()
            } else {
                account.vouchers.forEachIndexed { i, voucher ->
                    if (i > 0) {
                        Spacer(Modifier.height(10.dp))
                        HDivider()
                        Spacer(Modifier.height(10.dp))
                    }
                    VoucherRow(voucher, onCopy)
                }
            }
        }
    }
}

@Composable
private fun VoucherRow(voucher: SchoolVoucher, onCopy: (String) -> Unit) {
    // A validTo that cannot be parsed, or a missing one, counts as not expired, so no pill is
    // shown. The check uses the clock at composition time and updates only when the row is
    // composed again.
    val expired = runCatching { OffsetDateTime.parse(voucher.validTo).isBefore(OffsetDateTime.now()) }.getOrDefault(false)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(voucher.prizeName, modifier = Modifier.weight(1f), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        if (expired) StatusPill(stringResource(R.string.pv_voucher_expired), PillKind.Danger)
    }
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The code is set in a monospace font so that look-alike characters are easier to tell
        // apart when reading it.
        Text(voucher.code, modifier = Modifier.weight(1f), color = ink, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.pv_voucher_copy),
            modifier = Modifier.clickable { onCopy(voucher.code) }.padding(6.dp),
            color = Teal, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
    }
    Spacer(Modifier.height(4.dp))
    // The same date-part formatting as the package expiry is used here, with its own text when
    // validTo is blank or missing.
    Text(
        dateText(voucher.validTo)?.let { stringResource(R.string.pv_voucher_valid_to, it) }
            ?: stringResource(R.string.pv_voucher_valid_to_unknown),
        color = secondary, fontSize = 11.sp,
    )
}

/** The date part of an RFC3339 time ("2025-05-01T…" → "2025-05-01"); null when blank. */
private fun dateText(time: String?): String? = time?.takeIf(String::isNotBlank)?.substringBefore('T')
