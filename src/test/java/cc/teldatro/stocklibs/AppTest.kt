package cc.teldatro.stocklibs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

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
            before()
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Runs before the activity starts. */
    open fun before() {}

    /** Waits until the text shows, then returns its first node. */
    fun text(t: String, substring: Boolean = false, ms: Long = 8000): SemanticsNodeInteraction {
        rule.waitUntil(ms) { rule.onAllNodesWithText(t, substring).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(t, substring).onFirst()
    }

    fun count(t: String, substring: Boolean = false) = rule.onAllNodesWithText(t, substring).fetchSemanticsNodes().size

    fun tap(t: String, substring: Boolean = false) { text(t, substring).performClick(); rule.waitForIdle() }

    /** Draws the window into target/screenshots/<name>.png. */
    fun shot(name: String) {
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
