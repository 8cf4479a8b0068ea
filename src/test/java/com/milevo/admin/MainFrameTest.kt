/*
 * Checks the main frame after connecting: Overview's account counts and their polling refresh,
 * disconnecting from two places, the generic route page, and the read-only config copying the
 * panel address. Expected numbers are computed from the stub's own overview JSON rather than
 * fixed, so the tests follow whatever accounts the stub holds.
 */
package com.milevo.admin

import android.content.ClipboardManager
import android.content.Context
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Overview, disconnect, generic route and read-only config. */
@RunWith(RobolectricTestRunner::class)
class MainFrameTest {
    @get:Rule(order = 0) val host = hostRule()
    @get:Rule(order = 1) val stub = PanelStub()
    @get:Rule(order = 2) val rule = appRule()

    /**
     * The buckets are exclusive and checked in the order disabled, paused, cooling, healthy, so
     * each account counts once. An account that is both disabled and paused counts only as
     * disabled, and any other field name means healthy, with none of the three flags set.
     */
    private fun stubCount(field: String): Int {
        val accounts = stub.get("/panel/api/overview").jsonObject.getValue("accounts").jsonArray.map { it.jsonObject }
        return accounts.count { a ->
            val flag = { name: String -> a[name]?.jsonPrimitive?.boolean == true }
            when (field) {
                "disabled" -> flag("disabled")
                "paused" -> !flag("disabled") && flag("paused")
                "cooling" -> !flag("disabled") && !flag("paused") && flag("cooling")
                else -> !flag("disabled") && !flag("paused") && !flag("cooling")
            }
        }
    }

    @Test
    fun overviewCountsTheStandInsAccountsAndRefreshes() {
        rule.connect(stub)
        rule.waitForText(rule.str(R.string.ov_legend_healthy, stubCount("healthy")))
        rule.waitForText(rule.str(R.string.ov_legend_paused, stubCount("paused")))
        rule.waitForText(rule.str(R.string.ov_attention_cooling_detail, stubCount("cooling")))
        rule.waitForText(rule.str(R.string.ov_attention_disabled_detail, stubCount("disabled")))
        // A change on the server shows after the next 5 s poll.
        val healthyUid = stub.get("/panel/api/overview").jsonObject.getValue("accounts").jsonArray
            .map { it.jsonObject }.first { a -> listOf("disabled", "paused", "cooling").none { a[it]?.jsonPrimitive?.boolean == true } }
            .getValue("uid").jsonPrimitive.content
        stub.post("/panel/api/accounts/$healthyUid/pause")
        // Advancing Compose's main clock rather than sleeping makes the poll due at once. The
        // paused legend must then match the stub's new count.
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitForText(rule.str(R.string.ov_legend_paused, stubCount("paused")))
    }

    @Test
    fun disconnectFromOverviewForgetsTheConnection() {
        rule.connect(stub)
        // The Overview text that contains the connection address opens the place where disconnect
        // is offered.
        rule.click(stub.baseAddress, substring = true)
        rule.click(rule.str(R.string.ov_disconnect))
        rule.waitForText(rule.str(R.string.conn_card_title))
        // Recreating the activity shows the connection was forgotten and not just hidden, because
        // a saved one would not start on the Connection screen.
        rule.activityRule.scenario.recreate()
        rule.waitForText(rule.str(R.string.conn_card_title))
    }

    @Test
    fun disconnectFromMore() {
        rule.connect(stub)
        rule.click(rule.str(R.string.nav_more))
        rule.click(rule.str(R.string.more_row_connection))
        rule.click(rule.str(R.string.ov_disconnect))
        rule.waitForText(rule.str(R.string.conn_card_title))
    }

    @Test
    fun genericRouteShowsTheLayerStatistics() {
        rule.connect(stub)
        rule.click(rule.str(R.string.ov_generic_route_view))
        rule.waitForText(rule.str(R.string.gr_title))
        rule.waitForText(rule.str(R.string.gr_section_process))
        rule.waitForText(rule.str(R.string.gr_section_degrade))
    }

    @Test
    fun configIsReadOnlyAndCopiesTheAddress() {
        rule.connect(stub)
        rule.click(rule.str(R.string.nav_more))
        rule.click(rule.str(R.string.more_row_config))
        rule.waitForText(rule.str(R.string.cfg_readonly_title))
        rule.click(rule.str(R.string.cfg_copy_panel))
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy may land later, so the test waits for a clip before reading it. The copied text
        // is baseUrl followed by /panel/.
        rule.waitUntil(10_000) { clipboard.primaryClip != null }
        assertEquals("${stub.baseUrl}/panel/", clipboard.primaryClip?.getItemAt(0)?.text.toString())
    }
}
