package com.milevo.admin

import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * MainActivity under Compose's test rule ([hostRule] must be the outer one), its effects resumed on
 * the main thread ([MainThreadResume]).
 */
fun appRule(): AppRule = createAndroidComposeRule<MainActivity>().apply {
    val environment = field("environment").get(this)
    val frameClock = environment.field("frameClock").get(environment)
    val interceptor = frameClock.field("frameDeferringInterceptor").get(frameClock)
    val effects = interceptor.field("parentDispatcher")
    effects.set(interceptor, MainThreadResume(effects.get(interceptor) as TestDispatcher))
}

/**
 * The dispatcher under the effects of Compose's test rule (ui-test 1.7.6). The rule's own [effects]
 * dispatcher is unconfined: a coroutine resumed after `withContext(Dispatchers.IO)` carried on in
 * the IO worker, and its state writes were applied and recomposed there
 * (CalledFromWrongThreadException, then SlotTable errors). In the app such effects resume on the
 * main thread, and so they do here: at once on the main thread, and from any other thread queued on
 * the rule's clock, which runs them on the main thread as a wait advances a frame. It always asks
 * to dispatch, since the frame clock's interceptor asks only once, when a coroutine first suspends.
 */
class MainThreadResume(effects: TestDispatcher) : CoroutineDispatcher() {
    private val queued = StandardTestDispatcher(effects.scheduler)

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) block.run() else queued.dispatch(context, block)
    }
}

/** The private field [name] of this object's class or of a superclass, made accessible. */
private fun Any.field(name: String) = generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }

/**
 * The outer rule of every test: the keystore stand-in registered and Compose's main-thread dispatcher
 * set going again ([UiDispatcherRule]), both before MainActivity is created.
 */
fun hostRule(): TestRule = RuleChain.outerRule(FakeAndroidKeyStoreRule()).around(UiDispatcherRule())

/**
 * Compose's AndroidUiDispatcher.Main is static, so it outlives Robolectric's reset of the main looper
 * between the tests of a class. A dispatch it posted just before that reset (Compose's global
 * snapshot apply, after a late state write) is dropped while its "already scheduled" flags stay set:
 * from then on nothing sent to it runs, the pending snapshot changes are never applied, and the next
 * test never gets idle (AppNotIdleException before its first line). This clears the flags and posts a
 * dispatch afresh, which also runs what was left queued.
 */
class UiDispatcherRule : ExternalResource() {
    override fun before() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        synchronized(dispatcher.field("lock").get(dispatcher)) {
            dispatcher.field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            dispatcher.field("scheduledFrameDispatch").setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }
}

/** The app's string [id], formatted with [args]. */
fun AppRule.str(id: Int, vararg args: Any): String = activity.getString(id, *args)

/** Waits, in real time, until a node shows [text] (substring when [substring]). */
fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

/** The first node showing [text], scrolled into view. */
fun AppRule.shown(text: String, substring: Boolean = false): SemanticsNodeInteraction =
    onAllNodesWithText(text, substring = substring)[0].also { runCatching { it.performScrollTo() } }

/** Clicks the first node showing [text]. */
fun AppRule.click(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    shown(text, substring).performClick()
}

/** Taps the first node showing [text] through its click action, without scrolling to it. */
fun AppRule.tap(text: String) {
    waitForText(text)
    onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
}

/**
 * Types [address] and [key] into the Connection screen and presses connect. Text is set without
 * focus and the tap goes through the click action.
 */
fun AppRule.typeConnection(address: String, key: String) {
    waitForText(str(R.string.conn_card_title))
    onAllNodes(hasSetTextAction())[0].performTextReplacement(address)
    onAllNodes(hasSetTextAction())[1].performTextReplacement(key)
    onAllNodes(hasText(str(R.string.conn_connect)) and !hasSetTextAction())[0]
        .performSemanticsAction(SemanticsActions.OnClick)
}

/** Connects to the stand-in from the Connection screen and waits for the Overview tab. */
fun AppRule.connect(stub: PanelStub, key: String = stub.masterKey) {
    typeConnection(stub.baseAddress, key)
    waitForText(str(R.string.ov_quick_actions))
}
