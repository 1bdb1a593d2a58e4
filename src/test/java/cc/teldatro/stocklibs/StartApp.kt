package cc.teldatro.stocklibs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * The start command (README): starts the server stand-in with its ticker on, then MainActivity
 * against it, lets it load for a few seconds and writes the screen to target/screenshots/start.png.
 * Not a test (surefire's default run leaves it out); run it with -Dtest=StartApp.
 * -Dstart.lang=cn|tw|jp|en|de|fr|es|ar picks the language, -Dstart.seconds the wait.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test fun start() {
        StubServer.start()
        Api.init(ApplicationProvider.getApplicationContext<Context>())
        Api.lang = System.getProperty("start.lang") ?: "cn"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("start.seconds") ?: "6").toLong()
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/screenshots").mkdirs()
        File("target/screenshots/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/screenshots/start.png")
    }
}
