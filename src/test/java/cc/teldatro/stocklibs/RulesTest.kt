/*
 * Tests the rules the app's jobs rest on: config parsing, session handling, merging of live
 * minutes, price limits, parsing of marks and candles, pay orders, and install. These are direct
 * calls under Robolectric, because the class does not extend AppTest. The session test starts the
 * stub server and Api itself.
 */
package cc.teldatro.stocklibs

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import stubs.StubServer
import stubs.needLogin

/** The rules the jobs rest on: config parsing, sessions, live minute merging, price limits, marks, orders, install. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun configKeepsKnownTabsAndFallsBackOutsideRanges() {
        // Only the "watch" tab survives, with third field "home"; the unknown "forum" id and the
        // bare 7 are dropped.
        val c = AppConf.parse(JSONObject("""{"config":{"tabs":[{"id":"watch","label":"W"},{"id":"forum"},7],"sizes":{"list":80,"market":12},"manual_pay":{"enabled":false}}}"""))
        assertEquals(listOf(TabConf("watch", "W", "home")), c.tabs)
        // A list size of 80 is out of range and falls back to 20, a market size of 12 is kept, and
        // manual pay is read as false.
        assertEquals(20, c.sizeList); assertEquals(12, c.sizeMarket); assertEquals(false, c.manualPay)
        assertEquals(AppConf.defaults(), AppConf.parse(JSONObject("{}")))
        // An empty object yields the defaults, and a tab list with no known id falls back to the
        // default tabs.
        assertEquals(AppConf.defaults().tabs, AppConf.parse(JSONObject("""{"config":{"tabs":[{"id":"forum"}]}}""")).tabs)
    }

    /**
     * The latches fix the order: the request reaches the stub, the test sets a new token, and only
     * then does the stub answer 401, which must not clear the newer token.
     */
    @Test fun aLate401ToARequestSentBeforeSigningInKeepsTheNewSession() {
        StubServer.start(); Api.init(ApplicationProvider.getApplicationContext<Context>())
        val arrived = CountDownLatch(1); val signedIn = CountDownLatch(1)
        StubServer.route("GET", "/late-401") { arrived.countDown(); signedIn.await(); needLogin() }
        Api.token = null
        val call = thread { Api.get("/late-401") }
        arrived.await(); Api.token = "new session"; signedIn.countDown(); call.join()
        assertEquals("new session", Api.token)
    }

    @Test fun liveMinuteReplacesTheSameMinuteAppendsLaterAndIgnoresOlder() {
        val pts = listOf(ChartPoint("10:00", 1.0, 10.0), ChartPoint("10:01", 1.1, 20.0))
        // "10:01" replaces the last point, "10:02" appends a third, and "09:59" is older and
        // leaves the list unchanged.
        assertEquals(ChartPoint("10:01", 1.2, 25.0), upsertMinute(pts, "10:01", 1.2, 25.0).last())
        assertEquals(3, upsertMinute(pts, "10:02", 1.3, 30.0).size)
        assertEquals(pts, upsertMinute(pts, "09:59", 0.9, 5.0))
        // A sorted list of 241 points of 09:xx times must still have 241 points after "15:00" is
        // added.
        assertEquals(241, upsertMinute(List(241) { ChartPoint("09:%02d".format(it % 60), 1.0, 1.0) }.sortedBy { it.t }, "15:00", 2.0, 2.0).size)
        // "14:05" gives 14 * 60 + 5 = 845 minutes, and text that is not a time gives null.
        assertEquals(14 * 60 + 5, hmToMin("14:05"))
        assertNull(hmToMin("x"))
    }

    @Test fun priceLimitsByBoardAndName() {
        // The index flag gives 1.0; BJ gives 30%; the 300 and 688 codes give 20%; a name starting
        // with *ST gives 5%; an ordinary SH stock gives 10%.
        assertEquals(1.0, stockPriceLimitPct("SH", "000001", "上证指数", true), 0.0)
        assertEquals(0.30, stockPriceLimitPct("BJ", "835185", "贝特瑞", false), 0.0)
        assertEquals(0.20, stockPriceLimitPct("SZ", "300750", "宁德时代", false), 0.0)
        assertEquals(0.20, stockPriceLimitPct("SH", "688981", "中芯国际", false), 0.0)
        assertEquals(0.05, stockPriceLimitPct("SZ", "000001", "*ST某某", false), 0.0)
        assertEquals(0.10, stockPriceLimitPct("SH", "600519", "贵州茅台", false), 0.0)
    }

    @Test fun marksNeedADateATypeAndFormulas() {
        val root = JSONObject().put("marks", JSONArray()
            .put(JSONObject("""{"date":"2026-12-01","type":"B","formulas":[{"code":"F1","name":"n","ret":2.5}]}"""))
            .put(JSONObject("""{"date":"2026-12-02","type":"X","formulas":[{"code":"F1"}]}"""))
            .put(JSONObject("""{"date":"2026-12-03","type":"S","formulas":[]}""")))
        // Only the first mark survives: the second has type X and the third has no formulas.
        val marks = parseFormulaMarks(root)
        assertEquals(1, marks.size)
        // A formula without hold gets 5, and its ret is read as 2.5.
        assertEquals(5, marks[0].formulas[0].hold)
        assertEquals(2.5, marks[0].formulas[0].ret!!, 0.0)
        assertEquals(emptyList<Candle>(), parseCandles(null))
        // A null array parses to no candles, and the bare number 3 in the array is skipped.
        assertEquals(Candle("d", 1.0, 2.0, 0.5, 1.5, 9.0), parseCandles(JSONArray("""[{"d":"d","o":1,"h":2,"l":0.5,"c":1.5,"v":9},3]""")).single())
    }

    @Test fun payOrderReadsEitherNumberAndMakesTheUrlAbsolute() {
        // pay_order_no is read, and the relative pay_url is joined to the app's base host.
        val o = payOrderOf(JSONObject("""{"pay_order_no":"P1","pay_url":"/pay/P1"}"""), "t", "¥1.00")
        assertEquals(PayOrder("P1", "https://quotes.example/pay/P1", "t", "¥1.00"), o)
        // order_no is read when pay_order_no is absent, and with no pay_url the url stays empty.
        assertEquals("", payOrderOf(JSONObject("""{"order_no":"P2"}"""), "t", "a").url)
    }

    @Test fun installOpensTheDownloadedApkThroughTheFileProvider() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric keeps the public Downloads folder outside its external storage; on a device it lies inside
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        File(dir, "stocklibs-x.apk").writeText("apk")
        assertTrue(Updater.install(ctx, "stocklibs-x.apk"))
        val i = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        // An existing APK opens with ACTION_VIEW through a content Uri under the provider's
        // download path.
        assertEquals("content://cc.teldatro.wanfang.fileprovider/download/stocklibs-x.apk", i.data.toString())
        // a missing file falls back to the browser with the latest APK
        assertTrue(Updater.install(ctx, "none.apk"))
        // For a missing file, install still returns true and opens the update site's address
        // instead.
        assertTrue(shadowOf(ctx).nextStartedActivity.data.toString().startsWith("https://updates.example/"))
    }
}
