package cc.teldatro.stocklibs

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performTextReplacement
import stubs.Accounts
import stubs.StubServer
import stubs.User

/** The test starts signed in as a new user of the stand-in with these points and tier. */
@Retention(AnnotationRetention.RUNTIME) @Target(AnnotationTarget.FUNCTION)
annotation class SignedIn(val points: Int = 0, val tier: String = "free")

/**
 * Runs MainActivity against the server stand-in (stubs/), in English, signed out unless a test
 * signs in. The stand-in's ticker is off: tests move prices with Market.tick().
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0) val prep = object : TestWatcher() {
        override fun starting(description: Description) {
            System.setProperty("stubs.tick", "0")
            StubServer.start()
            Api.init(ApplicationProvider.getApplicationContext<Context>())
            Api.token = null; Api.lang = "en"; Api.skin = "Ink"
            description.getAnnotation(SignedIn::class.java)?.let { a ->
                user = newUser().apply { points = a.points; tier = a.tier; daysLeft = if (a.tier == "free") 0 else 30 }
                Api.token = Accounts.tokenFor(user!!)
            }
            before()
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** The signed-in user (see SignedIn). */
    var user: User? = null

    /** A new account of the stand-in, with password "secret1". */
    fun newUser(): User = synchronized(StubServer) {
        val phone = "139%08d".format(Accounts.users.size + 1)
        User(Accounts.users.size + 1, phone, "secret1", "u${phone.takeLast(4)}").also { Accounts.users[phone] = it }
    }

    /** Runs before the activity starts. */
    open fun before() {}

    /** The start-up check finds the stand-in's newer version; its dialog is put off. */
    @Before fun laterUpdate() { tap("Later") }

    /** Waits until the text shows, then returns its first node. */
    fun text(t: String, substring: Boolean = false, ms: Long = 20000): SemanticsNodeInteraction {
        rule.waitUntil(ms) { rule.onAllNodesWithText(t, substring).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(t, substring).onFirst()
    }

    fun count(t: String, substring: Boolean = false) = rule.onAllNodesWithText(t, substring).fetchSemanticsNodes().size

    fun tap(t: String, substring: Boolean = false) {
        click(text(t, substring))
    }

    /** Types into the (index-th) text field labelled or hinted t. */
    fun type(t: String, value: String, index: Int = 0) {
        rule.waitUntil(20000) { rule.onAllNodes(hasSetTextAction() and hasText(t, true)).fetchSemanticsNodes().size > index }
        rule.onAllNodes(hasSetTextAction() and hasText(t, true))[index].performTextReplacement(value); rule.waitForIdle()
    }

    /** Taps the last clickable node with exactly the text t (a form's main button comes after its tabs). */
    fun press(t: String) {
        rule.waitUntil(20000) { rule.onAllNodes(hasText(t) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val all = rule.onAllNodes(hasText(t) and hasClickAction())
        click(all[all.fetchSemanticsNodes().size - 1])
    }

    /** The code the stand-in "sent" to the phone (its log), once it has. */
    fun codeFor(phone: String): String {
        until { synchronized(StubServer.log) { StubServer.log.any { phone in it } } }
        return synchronized(StubServer.log) { StubServer.log.last { phone in it } }.substringAfterLast("code ").trim()
    }

    /** Clicks the node through its click action (in view or not), or by touch when it has none. */
    fun click(n: SemanticsNodeInteraction) {
        runCatching { n.performScrollTo() }
        // a node that is still settling (a dialog coming up) is tried again
        until { runCatching { n.performSemanticsAction(SemanticsActions.OnClick) }.isSuccess || runCatching { n.performClick() }.isSuccess }
        rule.waitForIdle()
    }

    /** Touches the screen at the middle of the text t, on whatever is drawn on top there. */
    fun touchAt(t: String) {
        val c = text(t).fetchSemanticsNode().boundsInRoot.center
        rule.onRoot().performTouchInput { this.click(c) }; rule.waitForIdle()
    }

    /** Presses the system back button n times. */
    fun back(n: Int = 1) = repeat(n) { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    /** Shows content in place of the app's shell, as its hosts do, with a Nav that goes nowhere. */
    fun show(content: @Composable (Nav) -> Unit) {
        rule.runOnUiThread { rule.activity.setContent { content(Nav({}, {}, {}, {}, {}, {}, { _, _, _ -> }, { _, _ -> }, {})) } }
        rule.waitForIdle()
    }

    /** Waits until the condition holds (the app works on other threads). */
    fun until(ms: Long = 20000, cond: () -> Boolean) = rule.waitUntil(ms) { cond() }
}
