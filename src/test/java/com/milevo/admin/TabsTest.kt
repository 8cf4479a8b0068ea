/*
 * Checks that the four bottom tabs switch screens, that a detail page opened from a tab returns to
 * that tab on back, and that the Overview's quick actions open their targets.
 */
package com.milevo.admin

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tabs and the Overview's quick actions. */
@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @get:Rule(order = 0) val host = hostRule()
    @get:Rule(order = 1) val stub = PanelStub()
    @get:Rule(order = 2) val rule = appRule()

    /**
     * onActivity runs on the main thread, where the back dispatcher must be called.
     */
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun fourTabsSwitchAndDetailPagesReturnToTheirTab() {
        rule.connect(stub)
        val accounts = stub.get("/panel/api/overview").jsonObject.getValue("accounts").jsonArray.size
        rule.click(rule.str(R.string.nav_accounts))
        rule.waitForText(rule.str(R.string.acc_subtitle, accounts))
        rule.click(rule.str(R.string.nav_people))
        rule.waitForText("张三")
        rule.click(rule.str(R.string.nav_more))
        rule.waitForText(rule.str(R.string.more_subtitle))
        rule.click(rule.str(R.string.more_row_config))
        rule.waitForText(rule.str(R.string.cfg_readonly_title))
        // Back from the config page must land on the More tab, not on Overview.
        back()
        rule.waitForText(rule.str(R.string.more_subtitle))
        rule.click(rule.str(R.string.nav_overview))
        rule.waitForText(rule.str(R.string.ov_quick_actions))
    }

    @Test
    fun quickActionsOpenAddAccountAndThePeopleTab() {
        rule.connect(stub)
        rule.click(rule.str(R.string.ov_add_account))
        rule.waitForText(rule.str(R.string.aa_title))
        back()
        // This quick action switches to the People tab, which is confirmed by a seeded user's
        // name.
        rule.click(rule.str(R.string.ov_portal_view))
        rule.waitForText("张三")
    }
}
