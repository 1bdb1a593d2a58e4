/*
 * Tests the Home, Quotes and Watch tabs and the stock, chart, sector, search and news screens
 * against the stub Market. Expected names and prices are taken from Market, and prices are moved
 * with Market.tick(). Some tests show a single composable through show() and swap its input
 * through a MutableState with set(). asked() replaces a stub route to record which codes the UI
 * requests, and each such test puts the routes back with marketRoutes() in a finally block.
 */
package cc.teldatro.stocklibs

import android.content.pm.ActivityInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.junit.Test
import stubs.Market
import stubs.StubServer
import stubs.marketRoutes
import stubs.notFound

/** Home, Quotes and Watch tabs, the stock page, full-screen chart, sector, search, news. */
class QuotesTest : AppTest() {
    /**
     * This is a getter, so each use reads Market.indices again.
     */
    private val sh get() = Market.indices.first()

    /**
     * Both texts of a moved row must match the sign pattern, for example "+1.25%", so the matcher
     * wants a count of exactly 2 in one node.
     */
    @Test fun homeShowsIndicesAndLiveUpdates() {
        text(sh.name); text(fmtNum(sh.last))
        // a moved row flashes its change beside its percentage, each with one sign, frame by frame
        val oneSign = SemanticsMatcher("a change with one sign") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().count { Regex("[+\\-−]\\d+\\.\\d\\d%").matches(it.text) } == 2 }
        // With autoAdvance off, each poll below moves the clock by exactly one frame, so a frame
        // that shows the flash can be caught.
        rule.mainClock.autoAdvance = false
        synchronized(stubs.StubServer) { Market.tick() }
        until { rule.mainClock.advanceTimeByFrame(); rule.onAllNodes(oneSign).fetchSemanticsNodes().isNotEmpty() }
        // Turning autoAdvance back on lets the flash end, after which the index's new last price
        // must show.
        rule.mainClock.autoAdvance = true
        text(fmtNum(sh.last))
    }

    @Test fun homeSignalBlockLockedForGuestOpensLogin() {
        tap("Sign in to see", substring = true)
        text("Sign in with password")
    }

    @Test fun homeSectorOpensSectorPage() {
        val x = Market.sectors.first()
        tap(x.code)
        text(x.members.first().name)
    }

    /**
     * After sorting by Change, the stub's top gainer must be listed; on the ChiNext tab, the top
     * gainer among stocks on the "gem" board opens a stock page.
     */
    @Test fun quotesListSortsBoardsAndOpensStock() {
        tap("Quotes"); tap("Change")
        val top = Market.gainers().first()
        text(top.name)
        tap("ChiNext")
        val gem = Market.gainers(Market.stocks.filter { it.board == "gem" }).first()
        tap(gem.name)
        text("Order book")
    }

    @Test fun watchSignedOutAsksToSignIn() {
        tap("Watchlist")
        text("Sign in to see your watchlist")
    }

    @Test @SignedIn fun stockPageWatchAddsToWatchTabAndAnnouncementOpens() {
        val s = Market.stocks.first { it.symbol == "600519" }
        tap("\u2315"); tap("Search"); type("Code or name", "茅台"); tap(s.name)
        // "Ask1" shows but "Ask11" does not, so the book stops short of eleven ask levels.
        text("Ask1"); assertEquals(0, count("Ask11"))
        tap("Watch")
        text("Unwatch")
        // Watching must add the stock to the stub user's watch list, and it then appears on the
        // Watchlist tab.
        assertTrue(s in user!!.watch)
        back(2)
        tap("Watchlist")
        text(s.symbol)
        tap("第三季度报告", substring = true)
        text("公告：第三季度报告", substring = true)
    }

    /**
     * The first stock is picked whose marks include a "B" dated on or after its 120th-from-last
     * bar, with dates compared as strings; firstNotNullOf throws if no stock has one.
     */
    @Test fun dayKLineShowsFormulaBuyMarksWithTheirDialog() {
        // a stock with a buy mark among its last 120 day bars
        val (s, f) = Market.stocks.firstNotNullOf { s ->
            val m = stubs.Formulas.marks(s, "en", 5).getJSONArray("marks")
            (0 until m.length()).map { m.getJSONObject(it) }.lastOrNull { it.getString("type") == "B" && it.getString("date") >= s.bars[s.bars.size - 120].d }
                ?.let { s to it.getJSONArray("formulas").getJSONObject(0).getString("name") }
        }
        tap("\u2315"); tap("Search"); type("Code or name", s.symbol); tap(s.name)
        tap("Daily"); tap("B")
        text("Formula buy", substring = true); text(f)
    }

    /**
     * Full screen must request landscape, and closing it must return the orientation to
     * unspecified.
     */
    @Test fun stockChartOpensFullScreenLandscape() {
        tap(sh.name)
        tap("Full screen", substring = true)
        text("✕")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rule.activity.requestedOrientation)
        touchAt("‹")   // the overlay takes the touch: the stock page under it stays
        tap("✕")
        text("Full screen", substring = true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
    }

    /** The codes that the stand-in is asked for on path from now on (it answers not found); marketRoutes() puts the route back. */
    private fun asked(path: String) = mutableListOf<String>().also { l -> StubServer.route("GET", path) { r -> synchronized(l) { l += r.q("code") }; notFound() } }

    /** Shows another value where the shown content reads state. */
    private fun <T> set(state: MutableState<T>, value: T) { rule.runOnUiThread { state.value = value }; rule.waitForIdle() }

    /** Moves the stand-in's prices until the shown content has taken one of their live pushes (it shows what shows() says). */
    private fun livePush(shows: () -> String) {
        // Ticks up to ten times, giving each tick 2000 ms to show the text; the last call waits
        // the default 20000 ms and fails the test if the text never came.
        for (i in 1..10) { Market.tick(); if (runCatching { text(shows(), ms = 2000) }.isSuccess) return }
        text(shows())
    }

    /**
     * The page state is swapped to another stock and then to two sectors; routes are captured only
     * after stock a's live quote has shown, so only requests made after each swap count.
     */
    @Test fun aPageShownForAnotherStockOrSectorFetchesItsOwnBarsAndDropsTheOldLiveQuote() {
        val (a, b) = Market.stocks.take(2); val (x, y) = Market.sectors.take(2)
        val page = mutableStateOf<Page>(Page.Stock(a.market, a.symbol, a.name))
        show { nav -> PageHost(page.value, Modifier, nav, "en", {}, Skin.Ink, {}, AppConf.defaults()) }
        text("Order book"); tap("Daily"); until { count("Loading…") == 0 }
        livePush { fmtNum(a.last) }
        try {
            val bars = asked("/api/quotes/kline")
            set(page, Page.Stock(b.market, b.symbol, b.name))
            // The swap must request bars for b.code, and b's own last price must replace a's.
            until { synchronized(bars) { b.code in bars } }
            text(fmtNum(b.last))
            val sectorBars = asked("/api/sectors/bars")
            set(page, Page.Sector(x.code, x.name)); until { synchronized(sectorBars) { x.code in sectorBars } }
            set(page, Page.Sector(y.code, y.name)); until { synchronized(sectorBars) { y.code in sectorBars } }
        } finally { marketRoutes() }
    }

    /**
     * After the swap to b, the chart must fetch bars for b.code and drop the "Live" label of a's
     * quote.
     */
    @Test fun fullChartShownForAnotherStockFetchesItsOwnBarsAndDropsTheOldLiveQuote() {
        val (a, b) = Market.stocks.take(2)
        val stock = mutableStateOf(a)
        show { FullChartScreen("en", stock.value.market, stock.value.symbol, stock.value.name) {} }
        tap("Daily"); until { count("Loading…") == 0 }
        livePush { "Live" }
        try {
            val bars = asked("/api/quotes/bars")
            set(stock, b)
            until { synchronized(bars) { b.code in bars } }
            until { count("Live") == 0 }
        } finally { marketRoutes() }
    }

    /**
     * Two candles against ten minute points, with a window scaled by 2 that starts at 5, past the
     * candles; the second chart is 60 dp high with a mark on its second candle, and "B" must still
     * be drawn.
     */
    @Test fun chartsDrawAWindowPastTheShorterListAndMarksInAShortBox() {
        val candles = (1..2).map { Candle("2026-12-0$it", 10.0, 11.0, 9.0, 10.5, 1e5) }
        val points = (1..10).map { ChartPoint("10:0$it", 10.0 + it / 10.0, 1e4 * it) }
        val mark = FormulaMark(candles[1].d, "B", listOf(FormulaMarkFormula("F1", "MA breakout", "", "", "", 5, null)))
        show {
            StockChart(candles, points, null, "en", visibleWindowScale = 2f, visibleWindowStart = 5f)
            StockChart(candles, lang = "en", height = 60.dp, formulaMarks = listOf(mark))
        }
        text("B")
    }

    /**
     * The first stub news item opens, and its summary must show.
     */
    @Test fun newsListOpensArticle() {
        tap("Quotes"); tap("News")
        val first = stubs.news().first()
        tap(first.getString("title"))
        text(first.getString("summary"))
    }
}
