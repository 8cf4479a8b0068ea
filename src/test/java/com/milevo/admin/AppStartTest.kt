/*
 * Checks a cold start with no saved connection. hostRule prepares the fake keystore and the UI
 * dispatcher before appRule creates MainActivity, no stub rule is declared, and the Connection
 * screen's title and both field labels must be the first thing displayed.
 */
package com.milevo.admin

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** With no saved connection the app starts on the Connection screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0)
    val host = hostRule()

    @get:Rule(order = 1)
    val rule = appRule()

    @Test
    fun startsOnConnectionScreenWithoutSavedConnection() {
        rule.waitForIdle()
        val res = rule.activity.resources
        rule.onNodeWithText(res.getString(R.string.conn_card_title)).assertIsDisplayed()
        rule.onNodeWithText(res.getString(R.string.conn_field_address)).assertIsDisplayed()
        rule.onNodeWithText(res.getString(R.string.conn_field_key)).assertIsDisplayed()
    }
}
