package com.milevo.admin

import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.milevo.admin.data.PanelApi
import com.milevo.admin.data.PanelRepository
import com.milevo.admin.data.auth.KeystoreCredentialStore
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.AsterAdminApp
import com.milevo.admin.ui.theme.AsterAdminTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The app's single activity. It builds the dependency graph — the repository,
 * the Keystore credential store, and the [AppSession] — and hands the session
 * to the Compose tree.
 */
class MainActivity : FragmentActivity() {

    // Lives as long as the activity; torn down in [onDestroy]. SupervisorJob so
    // a failure in one session coroutine doesn't cancel the others.
    private val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Set in onCreate, which always runs before onStart and onStop read it.
     */
    private lateinit var session: AppSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: the Compose tree draws under the transparent system bars.
        enableEdgeToEdge()

        // The application context rather than the activity, so the store and session don't keep a
        // destroyed activity alive.
        val appContext = applicationContext
        val credentialStore = KeystoreCredentialStore(appContext)
        val repository = PanelRepository(api = PanelApi(), credentials = credentialStore)
        session = AppSession(
            appContext = appContext,
            repository = repository,
            credentials = credentialStore,
            scope = sessionScope,
        )
        session.bootstrap()

        setContent {
            AsterAdminTheme {
                AsterAdminApp(session)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        session.onAppForegrounded(SystemClock.elapsedRealtime())
    }

    override fun onStop() {
        // Recorded before super.onStop(). elapsedRealtime is monotonic and counts deep sleep, so
        // wall-clock changes can't skew the gap between the two timestamps.
        session.onAppBackgrounded(SystemClock.elapsedRealtime())
        super.onStop()
    }

    override fun onDestroy() {
        // Cancelling the SupervisorJob cancels every coroutine the session launched, so none
        // outlives the activity.
        sessionScope.cancel()
        super.onDestroy()
    }
}
