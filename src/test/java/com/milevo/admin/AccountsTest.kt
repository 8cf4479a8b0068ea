package com.milevo.admin

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The accounts list, an account's detail and its operations, and an account's request logs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountsTest {
    @get:Rule(order = 0) val host = hostRule()
    @get:Rule(order = 1) val stub = PanelStub()
    @get:Rule(order = 2) val rule = appRule()

    private fun openAccountsTab(key: String = stub.masterKey) {
        rule.connect(stub, key)
        rule.tap(rule.str(R.string.nav_accounts))
        rule.waitForText("小麦-主号")
    }

    private fun openAccount(name: String) {
        rule.tap(name)
        rule.waitForText(rule.str(R.string.det_title))
    }

    /** Taps an operation tile once the previous operation has let go of the grid. */
    private fun op(label: Int) {
        val tile = hasText(rule.str(label)) and hasClickAction() and isEnabled()
        rule.waitForIdle()
        rule.waitUntil(10_000) { rule.onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(tile)[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** The stand-in's account wb7f3a91c2 (小麦-主号) as its overview reports it; null once removed. */
    private fun account(): JsonObject? =
        stub.get("/panel/api/overview").jsonObject.getValue("accounts").jsonArray
            .map { it.jsonObject }.firstOrNull { it.getValue("uid").jsonPrimitive.content == "wb7f3a91c2" }

    private fun waitForStub(what: String, check: (JsonObject?) -> Boolean) =
        rule.waitUntil(conditionDescription = what, timeoutMillis = 10_000) { check(account()) }

    private fun flag(a: JsonObject?, name: String) = a?.get(name)?.jsonPrimitive?.content == "true"

    @Test
    fun listSearchesFiltersAndOpensAccounts() {
        openAccountsTab()
        // Search by nickname.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("千问")
        gone("小麦-主号")
        rule.waitForText("千问-测试")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("")
        // Status chip: only the cooling account stays.
        rule.tap(rule.str(R.string.acc_filter_cooling, 1))
        gone("小麦-主号")
        rule.waitForText("小麦-备用")
        rule.tap(rule.str(R.string.acc_filter_all, 8))
        // Channel chip in the filter panel.
        rule.tap(rule.str(R.string.acc_filter_action))
        rule.tap("MiniMax")
        gone("小麦-主号")
        rule.waitForText("MiniMax 团队号")
        rule.tap("MiniMax")
        // Ownership: the private accounts grouped under their owner's portal name.
        rule.tap(rule.str(R.string.own_portal_private))
        rule.waitForText(rule.str(R.string.own_person, "市场部"))
        gone("小麦-主号")
        openAccount("市场部专用")
        rule.waitForText("wb9d04b7aa")
        // Back on the list, "add" opens the add-account page.
        rule.onAllNodesWithContentDescription("返回")[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.tap(rule.str(R.string.acc_add))
        rule.waitForText(rule.str(R.string.aa_title))
    }

    @Test
    fun detailOperationsChangeTheStandIn() {
        openAccountsTab()
        openAccount("小麦-主号")
        op(R.string.det_op_pause)
        waitForStub("paused") { flag(it, "paused") }
        op(R.string.det_op_resume)
        waitForStub("resumed") { !flag(it, "paused") }
        op(R.string.det_op_checkin)
        rule.waitForText("签到成功，+100 积分")
        waitForStub("checked in") { it?.get("credits")?.jsonPrimitive?.content == "4300" }
        op(R.string.det_op_balance)
        rule.waitForText(rule.str(R.string.det_op_balance_ok, "4,250"))
        op(R.string.det_op_disable)
        waitForStub("disabled") { flag(it, "disabled") }
        rule.waitForText("管理员手动停用")
        op(R.string.det_op_revive)
        waitForStub("revived") { !flag(it, "disabled") }
        // Remove asks first, then goes back to the list.
        op(R.string.det_remove)
        rule.tap(rule.str(R.string.det_remove_confirm))
        waitForStub("removed") { it == null }
        rule.waitForText(rule.str(R.string.acc_group_title))
        gone("小麦-主号")
        // A snackbar still showing when the test ends keeps the next test's Compose from idling.
        rule.waitForText(rule.str(R.string.det_op_removed))
        gone(rule.str(R.string.det_op_removed))
    }

    @Test
    fun readOnlyKeyShowsNoOperations() {
        openAccountsTab(stub.readonlyKey)
        openAccount("小麦-主号")
        rule.waitForText(rule.str(R.string.det_readonly_banner))
        rule.onAllNodesWithText(rule.str(R.string.det_op_pause)).assertCountEquals(0)
        rule.onAllNodesWithText(rule.str(R.string.det_remove)).assertCountEquals(0)
    }

    @Test
    fun requestLogsFilterExpandAndRetry() {
        openAccountsTab()
        openAccount("小麦-主号")
        // A failed load shows the error with a retry that loads again.
        stub.stop()
        rule.tap(rule.str(R.string.det_logs_action))
        rule.waitForText(rule.str(R.string.ov_retry))
        stub.start()
        rule.tap(rule.str(R.string.ov_retry))
        rule.waitForText("${rule.str(R.string.log_filter_all)} 3")
        // Outcome filter: the one failed request, expanded to its details.
        rule.tap("${rule.str(R.string.log_pill_fail)} 1")
        gone("cn:deepseek-v3.1")
        rule.tap("502")
        rule.waitForText("req-7a1c0008")
        rule.waitForText("upstream 502: bad gateway")
    }
}
