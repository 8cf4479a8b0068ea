/*
 * Drives the add-account flow end to end against PanelStub. Each test opens the picker from
 * Overview through openAddAccount, then follows one path: the channel list, a vendor login
 * approved or denied through the link the app opened, a relay import, or a Cockpit JSON import.
 * Results are checked in two places. On screen they are checked with waitForText, and on the
 * stub's side by reading its overview accounts before and after, so an addition counts only if the
 * stub recorded it. Form fields are addressed by their index among editable nodes, so their order
 * on each form matters.
 */
package com.milevo.admin

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Channel picker, vendor login and import: reached from Overview's 添加账号 card. */
@RunWith(RobolectricTestRunner::class)
class AddAccountTest {
    /**
     * Lower order means an outer rule. hostRule wraps everything so the fake keystore and the
     * restarted UI dispatcher exist before MainActivity is created, and the stub's setup runs
     * before the activity starts.
     */
    @get:Rule(order = 0) val host = hostRule()
    @get:Rule(order = 1) val stub = PanelStub()
    @get:Rule(order = 2) val rule = appRule()

    /**
     * Every test starts here. Waiting for the official group heading makes sure the picker has
     * composed before any channel card is clicked.
     */
    private fun openAddAccount() {
        rule.connect(stub)
        rule.click(rule.str(R.string.ov_add_account))
        rule.waitForText(rule.str(R.string.aa_group_official))
    }

    /** The stand-in's accounts (uid → nickname). */
    private fun stubAccounts(): Map<String, String> =
        stub.get("/panel/api/overview").jsonObject.getValue("accounts").jsonArray.associate {
            // An account without a nickname maps to an empty string rather than being dropped, so
            // the keys still cover every uid. If a uid were repeated, associate would keep only
            // its last entry.
            val a = it.jsonObject
            a.getValue("uid").jsonPrimitive.content to (a["nickname"]?.jsonPrimitive?.content ?: "")
        }

    /** The link the app handed to the browser, from the last started activity. */
    private fun openedLink(): String {
        // Reads the latest activity start that Robolectric recorded for the application. The app
        // must have opened the link with ACTION_VIEW.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    /**
     * The index counts nodes with a set-text action in composition order, so field(0) is the first
     * editable field on the current screen.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    /**
     * Clearing first makes the new text replace what an earlier step typed instead of appending to
     * it. Each call queries the node again because the field may recompose between steps.
     */
    private fun retype(index: Int, text: String) {
        field(index).performTextClearance()
        field(index).performTextInput(text)
    }

    /**
     * True once no node shows the text. It is used where a click must not navigate.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Test
    fun pickerGroupsChannelsAndBlockedCardsStay() {
        openAddAccount()
        rule.shown("WorkBuddy 国内").assertExists()
        rule.shown(rule.str(R.string.aa_group_import)).assertExists()
        // Trae only has a guide page; Kiro is disabled with no add method.
        rule.shown(rule.str(R.string.aa_unsupported_web_note)).assertExists()
        rule.shown(rule.str(R.string.aa_planned)).assertExists()
        // Trae offers only a guide, so clicking it must open neither the import form nor the
        // vendor login page. waitForIdle lets any navigation settle before the check.
        rule.click("Trae")
        rule.waitForIdle()
        assertTrue(gone(rule.str(R.string.aa_import_title)) && gone(rule.str(R.string.ap_title)))
        // A supported import card, by contrast, does navigate, and the kind-fields hint proves the
        // form opened.
        rule.click("中转站")
        rule.waitForText(rule.str(R.string.aa_import_kind_fields))
    }

    @Test
    fun vendorLoginApprovedOnStandInAddsAccount() {
        openAddAccount()
        rule.click("WorkBuddy 国内")
        // The open-page button takes the channel name as its format argument, and pressing it
        // hands the stub's approve URL to the browser.
        rule.click(rule.str(R.string.ap_open_page, "WorkBuddy 国内"))
        val link = openedLink()
        assertTrue(link.startsWith(stub.baseUrl + "/stub/approve"))
        // Uids are taken before approving, so the set difference isolates the account this login
        // added even when the stub already holds others.
        val before = stubAccounts().keys
        // Approving on the stub completes the login the app is waiting on. The 15 s timeout gives
        // the app time to notice it.
        assertEquals(200, stub.approve(link).code)
        rule.waitForText(rule.str(R.string.ap_success), timeoutMs = 15_000)
        val added = stubAccounts().keys - before
        assertEquals(1, added.size)
        // The new uid itself must appear on the success screen, and so must the refresh-list
        // action.
        rule.waitForText(added.single())
        rule.waitForText(rule.str(R.string.ap_refresh_list))
    }

    @Test
    fun deniedCallbackLoginFailsThenRestartsAndCancels() {
        openAddAccount()
        // Qoder starts with GET and polls its public callback without the key.
        rule.click("Qoder")
        rule.click(rule.str(R.string.ap_open_page, "Qoder"))
        // With deny = true the stub refuses the authorization. The app must reach the failure
        // state and show the denial message exactly as written.
        stub.approve(openedLink(), deny = true)
        rule.waitForText(rule.str(R.string.ap_failed_title), timeoutMs = 15_000)
        rule.waitForText("用户拒绝了授权")
        // Restart begins a fresh login, and cancelling that login must end in the cancelled state,
        // not the earlier failure.
        rule.click(rule.str(R.string.ap_restart))
        rule.click(rule.str(R.string.ap_cancel))
        rule.waitForText(rule.str(R.string.ap_cancelled_title))
    }

    @Test
    fun relayImportChecksInputAndAddsAccount() {
        openAddAccount()
        rule.click("中转站")
        // Validation is live. The base-required error shows before anything is typed, and a host
        // without a scheme is reported invalid before the key is looked at.
        rule.waitForText(rule.str(R.string.aa_import_base_required))
        field(0).performTextInput("relay.example.com")
        rule.waitForText(rule.str(R.string.aa_import_base_invalid))
        retype(0, "https://relay-new.example.com")
        // Only once the base URL is valid does the form ask for the key.
        rule.waitForText(rule.str(R.string.aa_import_key_required))
        // The stub rejects this key, so submitting shows the rejected message and the form stays
        // open for a retry.
        field(1).performTextInput("bad-key")
        rule.click(rule.str(R.string.aa_import_submit))
        rule.waitForText(rule.str(R.string.aa_import_failed_rejected))
        retype(1, "sk-good")
        rule.click(rule.str(R.string.aa_import_submit))
        rule.waitForText(rule.str(R.string.aa_import_added_title))
        // After the retry, exactly one stub account has the host, without its scheme, as its
        // nickname. So the rejected attempt added nothing and the retry added a single account.
        assertEquals(1, stubAccounts().values.count { it == "relay-new.example.com" })
    }

    @Test
    fun cockpitImportRejectsNonJsonAndImports() {
        openAddAccount()
        rule.click("Cockpit 导入")
        // Empty text is refused at once, and malformed JSON is reported before any submit.
        rule.waitForText(rule.str(R.string.aa_import_text_required))
        field(0).performTextInput("{not json")
        rule.waitForText(rule.str(R.string.aa_import_text_not_json))
        // One entry has a refresh_token and one has none. The result shows both the done line and
        // the errors line, and the entry that has the token is added to the stub.
        retype(0, """[{"email":"pilot@example.com","refresh_token":"rt-1"},{"email":"nokey@example.com"}]""")
        rule.click(rule.str(R.string.aa_import_submit))
        rule.waitForText(rule.str(R.string.aa_import_cockpit_done))
        rule.waitForText(rule.str(R.string.aa_import_cockpit_errors))
        assertTrue("pilot@example.com" in stubAccounts().values)
    }
}
