package com.milevo.admin

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.lifecycle.Lifecycle
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

/** Session restore and biometric lock: a saved connection restored by a new activity. */
@RunWith(RobolectricTestRunner::class)
class SessionLockTest {
    @get:Rule(order = 0) val host = hostRule()
    @get:Rule(order = 1) val stub = PanelStub()
    @get:Rule(order = 2) val tmp = TemporaryFolder()
    @get:Rule(order = 3) val rule = appRule()

    /**
     * ShadowBiometricPrompt keeps its state in statics, so a prompt left over from one test would
     * otherwise be seen by the next.
     */
    @After fun resetPrompt() = ShadowBiometricPrompt.reset()

    /** Connects, then starts a new activity that restores the saved connection. */
    private fun restoreSavedConnection() {
        rule.connect(stub)
        // recreate builds a new activity instance, which has to restore the connection saved by
        // connect.
        rule.activityRule.scenario.recreate()
    }

    private fun waitForGate() {
        rule.waitForText(rule.str(R.string.bio_gate_body))
        // The gate text alone is not enough: a prompt must be registered before a test can answer
        // it.
        rule.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
    }

    private fun answer(block: () -> Unit) {
        // Prompt callbacks are delivered on the main thread, and waitForIdle lets the UI react
        // before the next check.
        rule.runOnUiThread(block)
        rule.waitForIdle()
    }

    private fun waitForMainFrame() = rule.waitForText(rule.str(R.string.ov_quick_actions))

    @Test
    fun withoutBiometricsRestoreOpensMainFrame() {
        rule.connect(stub)
        val manager = rule.activity.getSystemService(BiometricManager::class.java)
        // With authentication reported as unavailable, the restore must skip the gate and open the
        // main frame directly.
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(false)
        rule.activityRule.scenario.recreate()
        waitForMainFrame()
        rule.waitForText(rule.str(R.string.ov_portal))
    }

    @Test
    fun refusedKeySendsBackToConnectionWithNotice() {
        rule.connect(stub)
        val changed = File(tmp.root, "panel-data.json")
        changed.writeText(File("stubs/panel-data.json").readText().replace(stub.masterKey, "another-key"))
        File("stubs/app-update.apk").copyTo(File(tmp.root, "app-update.apk"))
        stub.stop()
        stub.start(changed)
        rule.activityRule.scenario.recreate()
        rule.waitForText(rule.str(R.string.session_key_invalid))
        rule.waitForText(rule.str(R.string.conn_card_title))
    }

    @Test
    fun successUnlocks() {
        restoreSavedConnection()
        waitForGate()
        answer { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        waitForMainFrame()
    }

    @Test
    fun oneFailureOffersRetryAndSecondDowngrades() {
        restoreSavedConnection()
        waitForGate()
        // The first timeout shows the failed screen with a retry; after a second timeout the app
        // falls back to the main frame.
        answer { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "timeout") }
        rule.waitForText(rule.str(R.string.bio_gate_failed_title))
        rule.click(rule.str(R.string.bio_gate_retry))
        rule.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        answer { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "timeout") }
        waitForMainFrame()
    }

    @Test
    fun cancelDowngradesToKey() {
        restoreSavedConnection()
        waitForGate()
        // A user cancel goes straight to the main frame, with no retry screen.
        answer { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel") }
        waitForMainFrame()
    }

    @Test
    fun relocksOnlyAfterSixtySecondsInBackground() {
        restoreSavedConnection()
        waitForGate()
        answer { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        waitForMainFrame()
        val scenario = rule.activityRule.scenario
        // Moving to CREATED puts the activity in the background; after 59 s the app resumes
        // unlocked, and after 60 s it shows the gate again.
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59))
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForMainFrame()
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForGate()
    }
}
