package com.milevo.admin

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: connecting from the Connection screen. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule(order = 0) val keyStore = FakeAndroidKeyStoreRule()
    @get:Rule(order = 1) val stub = PanelStub()
    @get:Rule(order = 2) val rule = appRule()

    @Test
    fun masterKeyOpensOverview() {
        rule.connect(stub)
        rule.waitForText(rule.str(R.string.ov_portal))
    }
}
