/*
 * Tests the More tab's tools in two ways. UI flows run against PanelStub for batch actions, the
 * read-only key, the task center, the run log and the app update. Direct calls check the pure
 * rules behind the batch and run-log screens. The flows navigate by string resources, reach rows
 * off screen by scrolling the list, and read the stub's JSON to compute expected counts. The rule
 * tests need no connection and use fixed timestamps.
 */
package com.milevo.admin

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.dto.RunLogEntry
import com.milevo.admin.ui.screen.BatchConfirmState
import com.milevo.admin.ui.screen.BatchIssue
import com.milevo.admin.ui.screen.batchIssue
import com.milevo.admin.ui.screen.cooldownSecondsLeft
import com.milevo.admin.ui.screen.diffRunLogSnapshot
import com.milevo.admin.ui.screen.settleBatchFailure
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The More tab's batch actions, task center, run log and app update. */
@RunWith(RobolectricTestRunner::class)
class MoreToolsTest {
    @get:Rule(order = 0) val host = hostRule()
    @get:Rule(order = 1) val stub = PanelStub()
    @get:Rule(order = 2) val rule = appRule()

    /**
     * Assumes a connected session. It taps the More tab, then the given row.
     */
    private fun openMoreRow(row: Int) {
        rule.click(rule.str(R.string.nav_more))
        rule.click(rule.str(row))
    }

    /** Scrolls the screen's list until a node matches [matcher]. */
    private fun scrollTo(matcher: SemanticsMatcher) {
        // performScrollToNode throws while the list or its target is not composed yet, so failures
        // are retried for up to 10 s instead of failing at once.
        rule.waitUntil(10_000) {
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
        }
    }

    private fun scrollTo(text: String, substring: Boolean = false) = scrollTo(hasText(text, substring))

    /** Taps the run log's filter chip [label] (rows carry pills with the same words). */
    private fun chip(label: Int) {
        // Without isSelectable the matcher would also hit the row pills, and onNode fails when
        // more than one node matches.
        val matcher = hasText(rule.str(label)) and isSelectable()
        scrollTo(matcher)
        rule.onNode(matcher).performClick()
    }

    private fun back() {
        // Finds the top bar's back icon by its content description.
        rule.onNodeWithContentDescription("返回").performClick()
    }

    /** Each batch trigger action starts a counted round and links to the run log; a repeat is throttled. */
    @Test
    fun batchActionsStartRoundsThenThrottle() {
        rule.connect(stub)
        val actions = listOf(
            R.string.batch_action_checkin, R.string.batch_action_travel,
            R.string.batch_action_activity, R.string.batch_action_keepalive,
        )
        // Keeps only the text before the number, so the wait matches the scope line whatever
        // account count it shows.
        val scopeCount = rule.str(R.string.batch_scope_count, 1).substringBefore("1")
        // Each start message carries the round's 1-based index, so the four actions must show
        // rounds 1 to 4 in order. After the last one the screen stays open so its run-log link can
        // be used.
        actions.forEachIndexed { i, action ->
            openMoreRow(R.string.more_row_batch)
            rule.click(rule.str(action))
            rule.waitForText(scopeCount, substring = true)
            rule.click(rule.str(R.string.batch_confirm))
            rule.waitForText(rule.str(R.string.batch_started, i + 1))
            if (i < actions.lastIndex) back()
        }
        rule.click(rule.str(R.string.batch_open_run_log))
        // The run log must contain the start line of the keepalive batch, the fourth round
        // triggered above.
        scrollTo("批量 keepalive_all 开始", substring = true)
        back()
        rule.click(rule.str(R.string.more_row_batch))
        rule.click(rule.str(R.string.batch_action_balance))
        rule.waitForText(scopeCount, substring = true)
        rule.click(rule.str(R.string.batch_confirm))
        rule.waitForText(rule.str(R.string.batch_balance_title))
        // Balance shows a summary instead of starting a round, and the summary's count must equal
        // the number of stub accounts.
        val accounts = stub.get("/panel/api/overview").jsonObject.getValue("accounts").jsonArray.size
        rule.waitForText(rule.str(R.string.batch_balance_summary, accounts))
        back()
        rule.click(rule.str(R.string.more_row_batch))
        // Keepalive repeated right away is refused as throttled with the stub's message. The
        // cooldown line is matched by its text before the seconds.
        rule.click(rule.str(R.string.batch_action_keepalive))
        rule.waitForText(scopeCount, substring = true)
        rule.click(rule.str(R.string.batch_confirm))
        rule.waitForText(rule.str(R.string.batch_err_throttled, "keepalive_all 触发过于频繁，请稍后再试"))
        rule.waitForText(rule.str(R.string.batch_cooldown, 60).substringBefore("60"), substring = true)
    }

    /** Batch actions: the read-only key shows the banner and the confirm button sends nothing. */
    @Test
    fun batchReadOnlyKeySendsNothing() {
        rule.connect(stub, stub.readonlyKey)
        openMoreRow(R.string.more_row_batch)
        rule.waitForText(rule.str(R.string.ov_readonly_banner))
        rule.waitForText(rule.str(R.string.batch_scope_count, 1).substringBefore("1"), substring = true)
        rule.click(rule.str(R.string.batch_confirm))
        // A sent request ends in the cooldown line, or (403) in the Connection screen.
        val cooldown = rule.str(R.string.batch_cooldown, 1).substringBefore("1")
        // This wait is expected to time out. It succeeds only if a cooldown line appears or the
        // read-only banner disappears, and either one means a request went out, so sent must stay
        // false.
        val sent = runCatching {
            rule.waitUntil(3_000) {
                rule.onAllNodesWithText(cooldown, substring = true).fetchSemanticsNodes().isNotEmpty() ||
                    rule.onAllNodesWithText(rule.str(R.string.ov_readonly_banner)).fetchSemanticsNodes().isEmpty()
            }
        }.isSuccess
        assertFalse(sent)
    }

    /** Batch rules: 429 → throttled with the 60 s cooldown, 501 → scheduler off with 20 s. */
    @Test
    fun batchFailureCooldowns() {
        // A fixed current time makes every cooldown exact.
        val t = 1_000_000L
        // A 429 becomes the Throttled issue with a cooldown ending 60 s after t.
        val throttled = settleBatchFailure(BatchConfirmState(busy = true), PanelError.ServerError(429), t)
        assertEquals(BatchIssue.Throttled, batchIssue(throttled.issue!!))
        assertEquals(60, cooldownSecondsLeft(throttled.cooldownUntilMillis, t))
        val off = settleBatchFailure(BatchConfirmState(busy = true), PanelError.ServerError(501), t)
        assertEquals(BatchIssue.SchedulerOff, batchIssue(off.issue!!))
        // A 501 becomes SchedulerOff. At t + 1 ms the count still reads 20, and by t + 30 s it has
        // reached 0 rather than going negative.
        assertEquals(20, cooldownSecondsLeft(off.cooldownUntilMillis, t + 1))
        assertEquals(0, cooldownSecondsLeft(off.cooldownUntilMillis, t + 30_000))
        // The failure leaves no outcome, only the issue and the cooldown.
        assertNull(off.outcome)
    }

    /** Run log rule: a snapshot merges new lines on top, once each (row keys must stay unique). */
    @Test
    fun runLogSnapshotMerge() {
        val a = RunLogEntry("2026-01-01T10:00:00+08:00", "sys", "a")
        val b = RunLogEntry("2026-01-01T10:00:01+08:00", "task", "b")
        val c = RunLogEntry("2026-01-01T10:00:02+08:00", "chat", "c")
        // Repeated entries are collapsed and the newest comes first, so a, b, b yields b then a.
        val first = diffRunLogSnapshot(emptyList(), listOf(a, b, b)).items
        assertEquals(listOf("b", "a"), first.map { it.text })
        // A later snapshot adds only the entry not seen before, c, on top of the earlier items.
        assertEquals(listOf("c", "b", "a"), diffRunLogSnapshot(first, listOf(a, b, c)).items.map { it.text })
        // With nothing new, the same list instance comes back, so the screen gets no new list.
        assertSame(first, diffRunLogSnapshot(first, listOf(a, b)).items)
    }

    /** Task center: a scan lists each account's pending tasks; the confirmed queue runs to its end. */
    @Test
    fun taskCenterScansAndRunsQueueToEnd() {
        rule.connect(stub)
        openMoreRow(R.string.more_row_tasks)
        // The first scan lists pending tasks per account, and one account's task request fails,
        // showing its 403 message in the list.
        rule.click(rule.str(R.string.tc_first_scan))
        rule.waitForText("邀请好友")
        rule.waitForText("任务接口返回 403")
        rule.click(rule.str(R.string.tc_run_action))
        rule.click(rule.str(R.string.tc_confirm_start))
        rule.waitForText(rule.str(R.string.tc_queue_own_round))
        val ended = rule.str(R.string.tc_running_round, 1)
        // The queue counts as finished once the running title is gone and round 1's label is
        // shown. Up to 40 s is allowed for the whole queue.
        rule.waitUntil(40_000) {
            rule.onAllNodesWithText(rule.str(R.string.tc_running_title)).fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodesWithText(ended).fetchSemanticsNodes().isNotEmpty()
        }
        // Progress must read the item count as both done and total, with the total taken from the
        // stub's queue.
        val items = stub.get("/panel/api/tasks/queue").jsonObject.getValue("items").jsonArray.size
        rule.waitForText(rule.str(R.string.tc_running_progress, items, items))
        rule.waitForText("领取 +50 积分")
        // The stub's own log must record that round 1 ended, so the server side saw the queue
        // finish.
        assertEquals(true, stub.get("/panel/api/logs").toString().contains("任务队列第 1 轮结束"))
    }

    /** Run log: filters, metrics, archive and error stats; a chat line opens its trace as a raw line. */
    @Test
    fun runLogFiltersCardsAndTrace() {
        rule.connect(stub)
        openMoreRow(R.string.more_row_logs)
        rule.waitForText(rule.str(R.string.log_metrics_title))
        // The archive card, the 429 error stat and the startup line lie below the metrics and are
        // reached by scrolling.
        scrollTo(rule.str(R.string.log_archive_enabled))
        scrollTo("上游 429 限流", substring = true)
        scrollTo("面板启动，载入 8 个账号")
        // The task filter must hide the startup line, which the wait below confirms by seeing it
        // disappear.
        chip(R.string.log_filter_task)
        scrollTo("签到 wb7f3a91c2：成功 +100 积分")
        rule.waitUntil { rule.onAllNodesWithText("面板启动，载入 8 个账号").fetchSemanticsNodes().isEmpty() }
        chip(R.string.log_filter_chat)
        scrollTo("rid=req-7a1c0002", substring = true)
        // Clicking the chat line opens its detail view, which shows the raw line and has a headers
        // tab.
        rule.click("rid=req-7a1c0002", substring = true)
        rule.waitForText(rule.str(R.string.log_d_title))
        rule.waitForText(rule.str(R.string.log_d_raw_head))
        rule.waitForText(rule.str(R.string.log_d_load_norid))
        rule.click(rule.str(R.string.log_d_tab_headers))
        scrollTo(rule.str(R.string.log_d_hd_upauth))
        scrollTo(rule.str(R.string.log_d_close))
        rule.click(rule.str(R.string.log_d_close))
        rule.waitForText(rule.str(R.string.log_title))
    }

    /** App update: check → available; a corrupted download is refused; a good one installs via FileProvider. */
    @Test
    fun appUpdateRefusesCorruptDownloadAndInstalls() {
        rule.connect(stub)
        openMoreRow(R.string.more_row_update)
        rule.click(rule.str(R.string.update_action_check))
        rule.waitForText(rule.str(R.string.update_state_available, "0.2.3"))
        // With the stub's apk corrupted, the download is refused with a bad-response error instead
        // of offering an install.
        stub.post("/stub/corrupt-apk")
        rule.click(rule.str(R.string.update_action_download))
        rule.waitForText(rule.str(R.string.conn_error_bad_response))
        stub.post("/stub/corrupt-apk")
        rule.click(rule.str(R.string.update_action_check_retry))
        rule.click(rule.str(R.string.update_action_download))
        rule.click(rule.str(R.string.update_action_install, "0.2.3"))
        // Install must hand the apk to the system as a FileProvider content URI with read
        // permission granted. The test checks this on the intent the application started.
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.milevo.admin.fileprovider", intent.data?.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
