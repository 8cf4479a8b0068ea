package com.milevo.admin

import android.content.ClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The People tab (portal users) against the stand-in. */
// Height only: a width above Robolectric's 320dp makes a dialog holding a text field never idle.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class PeopleTest {
    /**
     * Order 0 is the outermost rule: its setup runs first and its teardown last.
     */
    @get:Rule(order = 0) val host = hostRule()
    @get:Rule(order = 1) val stub = PanelStub()
    @get:Rule(order = 2) val rule = appRule()

    /**
     * Uses the master key by default; getValue throws if the reply has no users array, which fails
     * the test early.
     */
    private fun users(): List<JsonObject> =
        stub.get("/panel/api/portal/users").jsonObject.getValue("users").jsonArray.map { it.jsonObject }

    /**
     * Returns null when no user carries that uid, which is how a deletion is detected; the uid
     * must be a JSON number or int throws.
     */
    private fun user(uid: Int): JsonObject? = users().firstOrNull { it.getValue("uid").jsonPrimitive.int == uid }

    /** Waits until the stand-in's user [uid] satisfies [check]. */
    private fun waitForUser(uid: Int, check: (JsonObject?) -> Boolean) = rule.waitUntil(10_000) { check(user(uid)) }

    /**
     * Waiting for a seeded user's name proves the list data has loaded before a test starts acting
     * on it.
     */
    private fun openPeople() {
        rule.connect(stub)
        rule.click(rule.str(R.string.nav_people))
        rule.waitForText("张三")
    }

    /**
     * The usage section heading appears only on the detail page, so seeing it marks the detail as
     * loaded.
     */
    private fun openPerson(name: String) {
        openPeople()
        tap(name)
        rule.waitForText(rule.str(R.string.pu_detail_section_usage))
    }

    /** Scrolls the screen's lazy list until a node showing [text] is composed. */
    private fun see(text: String) = rule.waitUntil(10_000) {
        // performScrollToNode throws while no item holds the text yet, and runCatching turns that
        // into another attempt. Index 0 relies on the screen's list being the first scrollable
        // node.
        runCatching { rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text)) }.isSuccess
    }

    /**
     * Scrolling first is needed because a lazy list item that is off screen is not composed and
     * cannot be clicked.
     */
    private fun tap(text: String) {
        see(text)
        rule.click(text)
    }

    /**
     * Waits until at least index + 1 text fields exist; for example, index 1 needs two fields in
     * the open dialog.
     */
    private fun type(index: Int, text: String) {
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
        // Clearing first makes the text replace any prefilled value, such as a person's current
        // budget, instead of being appended to it.
        rule.onAllNodes(hasSetTextAction())[index].performTextClearance()
        // The node query runs again because the field list can recompose after it is cleared.
        rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)
    }

    /**
     * Limiting the match to nodes under a dialog keeps it from hitting the same label on the
     * screen behind the dialog.
     */
    private fun clickInDialog(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // onNode fails if more than one dialog node shows the text, so the label must be unique
        // inside the dialog.
        rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    }

    /** Opens the one-field or two-field dialog behind [row], types [values] and saves. */
    private fun editField(row: String, vararg values: String) {
        // Values go to the fields in dialog order: the first value to field 0, the second to field
        // 1.
        tap(row)
        values.forEachIndexed { i, v -> type(i, v) }
        clickInDialog(rule.str(R.string.pu_save))
    }

    /** The list shows the stand-in's users and stats, searches by key prefix and opens a person. */
    @Test
    fun listSearchesAndOpensPerson() {
        openPeople()
        see("市场部")
        see("测试机器人")
        // The seed data holds exactly one disabled user, so the stat text is formatted with 1.
        rule.waitForText(rule.str(R.string.pu_stat_disabled, 1))
        // After typing a key prefix into the search field, the next line checks that the first
        // seeded user has been filtered out.
        type(0, "sk-portal-2a")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("张三").fetchSemanticsNodes().isEmpty() }
        tap("市场部")
        rule.waitForText(rule.str(R.string.pu_detail_title))
        // The seed data gives this person two allowed models.
        see(rule.str(R.string.pu_models_selected, 2))
    }

    /** Person detail: rename, budget and limits go to the stand-in; bad numbers stay in the dialog. */
    @Test
    fun detailEditsNameBudgetAndLimits() {
        openPerson("张三")
        rule.click(rule.str(R.string.pu_detail_edit))
        type(0, "张三丰")
        // Saves the new name through the detail page's edit dialog.
        clickInDialog(rule.str(R.string.pu_save))
        rule.waitForText(rule.str(R.string.pu_op_renamed))
        waitForUser(1) { it?.getValue("name")?.jsonPrimitive?.content == "张三丰" }

        // A negative budget must be rejected on the client side.
        editField(rule.str(R.string.pu_field_budget), "-3")
        rule.waitForText(rule.str(R.string.pu_invalid_budget))
        // The dialog stays open after the rejection, so field 0 is still its budget field.
        type(0, "80")
        clickInDialog(rule.str(R.string.pu_save))
        // The budget is compared as a double, so a stored 80 or 80.0 both match.
        waitForUser(1) { it?.getValue("budget")?.jsonPrimitive?.double == 80.0 }

        // This row opens a two-field dialog: the first field takes 30, and the non-numeric second
        // field makes the limits invalid.
        editField(rule.str(R.string.pu_field_rpm), "30", "x")
        rule.waitForText(rule.str(R.string.pu_invalid_limits))
        // Only the second field is retyped; the 30 in the first field is kept.
        type(1, "2")
        clickInDialog(rule.str(R.string.pu_save))
        // The && reaches it!! only after the first check has found a user.
        waitForUser(1) { it?.getValue("rpm_limit")?.jsonPrimitive?.int == 30 && it!!.getValue("max_concurrent").jsonPrimitive.int == 2 }
        // The detail row then shows the rpm value formatted from the saved 30.
        see(rule.str(R.string.pu_value_rpm, 30))
    }

    /** Person detail: disable (confirmed), then enable again. */
    @Test
    fun detailDisablesAndEnables() {
        openPerson("张三")
        tap(rule.str(R.string.pu_action_disable))
        clickInDialog(rule.str(R.string.pu_confirm_disable_action))
        // content gives the text true for a JSON boolean, so this checks the stored flag.
        waitForUser(1) { it?.getValue("disabled")?.jsonPrimitive?.content == "true" }
        tap(rule.str(R.string.pu_action_enable))
        waitForUser(1) { it?.getValue("disabled")?.jsonPrimitive?.content == "false" }
        // After enabling, the action row shows Disable again.
        see(rule.str(R.string.pu_action_disable))
    }

    /** Person detail: delete (confirmed) lands back on the list without the person. */
    @Test
    fun detailDeletesAfterConfirm() {
        openPerson("张三")
        tap(rule.str(R.string.pu_action_delete))
        clickInDialog(rule.str(R.string.pu_confirm_delete_action))
        waitForUser(1) { it == null }
        rule.waitForText(rule.str(R.string.pu_list_title))
        // Waits until no node shows the deleted person's name, so the list has reloaded without
        // them.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("张三").fetchSemanticsNodes().isEmpty() }
    }

    /** Key receipt (reset): the new key is shown once, copied, and Done returns to the person. */
    @Test
    fun resetKeyShowsReceiptThenReturnsToPerson() {
        openPerson("张三")
        tap(rule.str(R.string.pu_detail_reset))
        clickInDialog(rule.str(R.string.pu_confirm_reset_action))
        rule.waitForText(rule.str(R.string.pu_rcp_title_reset))
        rule.waitForText(rule.str(R.string.pu_rcp_key_title, "张三"))
        val prefix = user(1)!!.getValue("key_prefix").jsonPrimitive.content
        assertTrue(prefix != "sk-portal-1f0e")
        // The prefix is only part of the displayed key, hence the substring match.
        rule.waitForText(prefix, substring = true)
        rule.click(rule.str(R.string.pu_rcp_copy))
        rule.waitForText(rule.str(R.string.pu_rcp_copied))
        // Reads the first item of Robolectric's clipboard; starting with the prefix shows that the
        // whole key was copied.
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith(prefix))
        rule.click(rule.str(R.string.pu_rcp_done_detail))
        rule.waitForText(rule.str(R.string.pu_detail_section_usage))
    }

    /** Create person: the form needs a name, creates the user with its models as bare names, and shows its key. */
    @Test
    fun createPersonShowsKeyReceipt() {
        openPeople()
        rule.click(rule.str(R.string.pu_create))
        // Submitting the empty form must show the name-required message and create nothing.
        rule.click(rule.str(R.string.pu_crt_submit))
        rule.waitForText(rule.str(R.string.pu_crt_name_required))
        // Fields are filled by index: name, budget 20, rpm 30, and 2 in the fourth field.
        type(0, "王五")
        type(1, "20")
        type(2, "30")
        type(3, "2")
        rule.click(rule.str(R.string.pu_field_models))
        clickInDialog("Claude Sonnet 4.5")
        clickInDialog(rule.str(R.string.pu_crt_models_done))
        rule.waitForText(rule.str(R.string.pu_models_selected, 1))
        rule.click(rule.str(R.string.pu_crt_submit))
        rule.waitForText(rule.str(R.string.pu_rcp_title_created))
        rule.waitForText(rule.str(R.string.pu_rcp_key_title, "王五"))
        // first throws if no user has the new name, so a failed create fails here.
        val created = users().first { it.getValue("name").jsonPrimitive.content == "王五" }
        assertEquals(20.0, created.getValue("budget").jsonPrimitive.double, 0.0)
        assertEquals(30, created.getValue("rpm_limit").jsonPrimitive.int)
        // Compares the exact JSON text of the array, which also fixes its order and length.
        assertEquals("[\"claude-sonnet-4.5\"]", created.getValue("models").toString())
        rule.waitForText(created.getValue("key_prefix").jsonPrimitive.content, substring = true)
        rule.click(rule.str(R.string.pu_rcp_done_list))
        rule.waitForText(rule.str(R.string.pu_list_title))
        see("王五")
    }

    /** Model allowlist: switching off "all models" needs one ticked model; saving sends the bare names. */
    @Test
    fun allowlistSavesTickedModels() {
        openPerson("张三")
        tap(rule.str(R.string.pu_models_all))
        rule.waitForText(rule.str(R.string.pu_aml_title))
        rule.waitForText(rule.str(R.string.pu_aml_all_desc))
        // onNode requires exactly one switch on screen, the all-models toggle.
        rule.onNode(hasAnySwitch()).performClick()
        // With all-models switched off and nothing ticked, the need-one message appears before any
        // save is allowed.
        rule.waitForText(rule.str(R.string.pu_aml_need_one))
        tap("DeepSeek V3.1")
        see(rule.str(R.string.pu_models_selected, 1))
        rule.click(rule.str(R.string.pu_save))
        // Saving sends only the ticked model's bare id.
        waitForUser(1) { it?.getValue("models")?.toString() == "[\"deepseek-v3.1\"]" }
        rule.waitForText(rule.str(R.string.pu_detail_section_usage))
        see(rule.str(R.string.pu_models_selected, 1))
    }

    /** Model allowlist: stored models that carry a channel prefix are ticked on their catalog rows. */
    @Test
    fun allowlistTicksStoredPrefixedModels() {
        // Seeds channel-prefixed models straight through the API before the screen loads them.
        stub.post("/panel/api/portal/users/2/models", """{"models":["global:claude-sonnet-4.5","cn:deepseek-v3.1"]}""")
        openPerson("市场部")
        // The person's models row reads 2 selected, so both prefixed names matched catalog rows.
        tap(rule.str(R.string.pu_models_selected, 2))
        rule.waitForText(rule.str(R.string.pu_aml_all_desc))
        // Unticking this row leaves one model; the saved list must hold its bare id without the
        // channel prefix.
        tap("DeepSeek V3.1")
        see(rule.str(R.string.pu_models_selected, 1))
        rule.click(rule.str(R.string.pu_save))
        waitForUser(2) { it?.getValue("models")?.toString() == "[\"claude-sonnet-4.5\"]" }
    }

    /** Model allowlist: a pull to refresh while the save is still on its way keeps the save's result. */
    @Test
    fun allowlistRefreshDuringSaveKeepsResult() {
        openPerson("张三")
        tap(rule.str(R.string.pu_models_all))
        rule.waitForText(rule.str(R.string.pu_aml_all_desc))
        rule.onNode(hasAnySwitch()).performClick()
        tap("DeepSeek V3.1")
        stub.signal("STOP")
        rule.click(rule.str(R.string.pu_save))
        // A swipe down on the list starts a pull to refresh while the save is still pending.
        rule.onAllNodes(hasScrollToNodeAction())[0].performTouchInput { swipeDown() }
        rule.waitForIdle()
        stub.signal("CONT")
        rule.waitForText(rule.str(R.string.pu_op_models))
        rule.waitForText(rule.str(R.string.pu_detail_section_usage))
    }

    /**
     * Matches any node whose semantics role is Switch.
     */
    private fun hasAnySwitch() = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)
}
