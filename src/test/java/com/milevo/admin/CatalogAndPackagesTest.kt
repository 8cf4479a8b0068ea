/*
 * Exercises two screens opened from the More tab, the model catalog with its detail page and the
 * packages-and-vouchers screen, against data served by PanelStub. The tests search and filter the
 * catalog and open a model. They restart the stub on edited data so that an open model vanishes,
 * and copy a voucher code. They also stop the stub mid-session to show that a failed refresh keeps
 * the last loaded rows with a stale note. The tall screen qualifier keeps every list row composed,
 * so text lookups find rows without scrolling.
 */
package com.milevo.admin

import android.content.ClipboardManager
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Model catalog → model detail, and packages & vouchers, opened from the More tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp") // tall enough that every list row is composed
class CatalogAndPackagesTest {
    /**
     * From outer to inner: hostRule's setup comes first, then the stub and the temporary folder,
     * so both exist before MainActivity starts.
     */
    @get:Rule(order = 0) val host = hostRule()
    @get:Rule(order = 1) val stub = PanelStub()
    @get:Rule(order = 2) val tmp = TemporaryFolder()
    @get:Rule(order = 3) val rule = appRule()

    /**
     * The row argument is a string resource id, not text. The helper connects first, then opens
     * that row from the More tab.
     */
    private fun openFromMore(row: Int) {
        rule.connect(stub)
        rule.click(rule.str(R.string.nav_more))
        rule.click(rule.str(row))
    }

    /**
     * Waits up to 10 s for the text to disappear because filtering recomposes asynchronously, and
     * an immediate check could still see the old rows.
     */
    private fun absent(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Replaces the search box's content in one step. The search box is the first editable node on
     * the catalog.
     */
    private fun search(text: String) = rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(text)

    @Test
    fun catalogSearchesFiltersAndOpensAModel() {
        openFromMore(R.string.more_row_catalog)
        rule.waitForText("Claude Sonnet 4.5")
        // Grouped by catalog channel with the registry's realm; the channel that failed is listed.
        rule.shown("WorkBuddy 国内 / " + rule.str(R.string.cat_realm_cn)).assertExists()
        rule.shown(rule.str(R.string.cat_partial_title)).assertExists()
        rule.shown("拉取模型列表超时（10s）").assertExists()

        // Upper-case input still keeps Kimi K2 and drops the other models, so matching ignores
        // case.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("KIMI")
        absent("Claude Sonnet 4.5")
        rule.shown("Kimi K2").assertExists()
        search("no-such-model")
        rule.waitForText(rule.str(R.string.cat_no_match))
        // Clearing the search restores the full list, so the channel filter below is tested on its
        // own.
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()

        // Tapping a channel chip narrows the list to that channel, and the all chip below undoes
        // it.
        rule.click("Z.AI Code")
        absent("Claude Sonnet 4.5")
        rule.shown("GLM-4.6").assertExists()
        rule.click(rule.str(R.string.cat_filter_all))
        rule.waitForText("Claude Sonnet 4.5")

        rule.click("DeepSeek V3.1")
        rule.waitForText(rule.str(R.string.mdl_breadcrumb, "DeepSeek V3.1"))
        // Promo price beside the listed one, and the clamped probe verdict.
        rule.shown("限时半价").assertExists()
        rule.shown("0.5x").assertExists()
        rule.shown("1x").assertExists()
        rule.shown(rule.str(R.string.mdl_probe_clamped)).assertExists()
        rule.click(rule.str(R.string.mdl_back))
        rule.waitForText(rule.str(R.string.cat_subtitle))
    }

    @Test
    fun modelGoneFromTheCatalogShowsTheMissingCard() {
        openFromMore(R.string.more_row_catalog)
        rule.click("Kimi K2")
        rule.waitForText(rule.str(R.string.mdl_breadcrumb, "Kimi K2"))
        // The panel drops the model; a new activity restores the detail page with an empty cache.
        val changed = File(tmp.root, "panel-data.json")
        // Renaming the model's id in a copy of the data file makes the open model disappear while
        // the rest of the data stays the same. The update apk is copied next to it, keeping the
        // layout of the stubs folder.
        changed.writeText(File("stubs/panel-data.json").readText().replace("\"cn:kimi-k2\"", "\"cn:kimi-k2-old\""))
        File("stubs/app-update.apk").copyTo(File(tmp.root, "app-update.apk"))
        // Restarting the stub on the edited file changes what the panel serves without touching
        // the app's state.
        stub.stop()
        stub.start(changed)
        val manager = rule.activity.getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(false)
        rule.activityRule.scenario.recreate()
        // The detail page survives the recreate, but its model id no longer matches, so the
        // not-found card and its hint show. Back returns to the catalog, which still lists Kimi K2
        // under the changed id.
        rule.waitForText(rule.str(R.string.mdl_not_found))
        rule.shown(rule.str(R.string.mdl_not_found_hint), substring = true).assertExists()
        rule.click(rule.str(R.string.mdl_back))
        rule.waitForText("Kimi K2")
    }

    @Test
    fun packagesAndVouchersInBothTabsAndCopyACode() {
        openFromMore(R.string.more_row_packages)
        rule.waitForText("新人礼包")
        // Besides the package itself, the packages tab shows one channel's upstream error through
        // the error-line format and one channel that offers no packages.
        rule.shown(rule.str(R.string.pv_error_line, "上游返回 500：额度服务暂不可用")).assertExists()
        rule.shown("该渠道不提供额度包").assertExists()

        // Switching tabs replaces the content, so the package name must go away.
        rule.click(rule.str(R.string.pv_tab_vouchers))
        rule.waitForText("EDU-7Q2M-K9XP")
        absent("新人礼包")
        rule.shown(rule.str(R.string.pv_voucher_error_line, "未完成学生认证")).assertExists()
        rule.shown(rule.str(R.string.pv_voucher_expired)).assertExists()
        rule.shown(rule.str(R.string.pv_vouchers_empty)).assertExists()
        // The click takes the first copy button, and the clipboard must then hold exactly that
        // voucher's code.
        rule.click(rule.str(R.string.pv_voucher_copy))
        rule.waitForText(rule.str(R.string.pv_voucher_copied))
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)
        assertEquals("EDU-7Q2M-K9XP", clipboard!!.primaryClip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun failedRefreshesKeepTheLastDataWithAStaleNote() {
        openFromMore(R.string.more_row_catalog)
        rule.waitForText("Claude Sonnet 4.5")
        // With the stub stopped, the refresh fails. The catalog keeps its last rows and shows the
        // stale note and an error line, and that line is matched by its prefix because its message
        // part varies.
        stub.stop()
        rule.click(rule.str(R.string.cat_refresh))
        rule.waitForText(rule.str(R.string.cat_stale_note))
        rule.shown(rule.str(R.string.cat_error, ""), substring = true).assertExists()
        rule.shown("Claude Sonnet 4.5").assertExists()

        // The stub is back before packages open, so their first load succeeds and only the later
        // refresh fails.
        stub.start()
        // Back goes through the activity's dispatcher on the UI thread, which returns to More
        // without finding an on-screen back button.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.click(rule.str(R.string.more_row_packages))
        rule.waitForText("新人礼包")
        // The vouchers request follows the packages one; refresh is disabled until it is answered.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(rule.str(R.string.cat_refresh)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The stub is stopped only after refresh is enabled again, so both first requests have
        // been answered and the failure belongs to the refresh.
        stub.stop()
        rule.click(rule.str(R.string.cat_refresh))
        rule.waitForText(rule.str(R.string.pv_stale_note), substring = true)
        rule.shown(rule.str(R.string.pv_load_failed)).assertExists()
        rule.shown("新人礼包").assertExists()
    }
}
