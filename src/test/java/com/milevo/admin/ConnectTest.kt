/*
 * Covers the Connection screen's outcomes against PanelStub. The master key over plain HTTP first
 * warns and then reaches a writable Overview, and a blank key is refused locally. A wrong key
 * returns to the form with an error, and the read-only key marks both Overview and Config with
 * banners.
 */
package com.milevo.admin

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Connecting from the Connection screen. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule(order = 0) val host = hostRule()
    @get:Rule(order = 1) val stub = PanelStub()
    @get:Rule(order = 2) val rule = appRule()

    @Test
    fun masterKeyOverHttpWarnsThenOpensOverview() {
        // The plaintext warning is already shown before connecting, since the stub's address uses
        // plain HTTP.
        rule.waitForText(rule.str(R.string.conn_plaintext_title))
        rule.connect(stub)
        rule.waitForText(rule.str(R.string.ov_pill_plaintext))
        rule.onAllNodesWithText(rule.str(R.string.ov_readonly_banner)).assertCountEquals(0)
    }

    @Test
    fun emptyKeyIsRefusedWithoutARequest() {
        // With the stand-in down, any request would end in a network error instead.
        stub.stop()
        rule.typeConnection(stub.baseAddress, "   ")
        rule.waitForText(rule.str(R.string.conn_error_key_empty))
    }

    @Test
    fun wrongKeyShowsKeyInvalid() {
        rule.typeConnection(stub.baseAddress, "not-a-key")
        // The key-invalid text is matched by its prefix, formatted with an empty message, because
        // the rest of it comes from the server.
        rule.waitForText(rule.str(R.string.conn_error_key_invalid_with_msg, ""), substring = true)
        rule.waitForText(rule.str(R.string.conn_card_title))
    }

    @Test
    fun readOnlyKeyShowsReadOnlyBanners() {
        rule.connect(stub, stub.readonlyKey)
        rule.waitForText(rule.str(R.string.ov_readonly_banner))
        rule.tap(rule.str(R.string.nav_more))
        rule.tap(rule.str(R.string.more_row_config))
        rule.waitForText(rule.str(R.string.cfg_readonly_title))
        rule.waitForText(rule.str(R.string.ov_readonly_banner))
    }
}
