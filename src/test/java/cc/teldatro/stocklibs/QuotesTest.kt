package cc.teldatro.stocklibs

import android.content.pm.ActivityInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Market

/** Home, Quotes and Watch tabs, the stock page, full-screen chart, sector, search, news. */
class QuotesTest : AppTest() {
    private val sh get() = Market.indices.first()

    @Test fun homeShowsIndicesAndLiveUpdates() {
        text(sh.name); text(fmtNum(sh.last))
        // a moved row flashes its change beside its percentage, each with one sign, frame by frame
        val oneSign = SemanticsMatcher("a change with one sign") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().count { Regex("[+\\-−]\\d+\\.\\d\\d%").matches(it.text) } == 2 }
        rule.mainClock.autoAdvance = false
        synchronized(stubs.StubServer) { Market.tick() }
        until { rule.mainClock.advanceTimeByFrame(); rule.onAllNodes(oneSign).fetchSemanticsNodes().isNotEmpty() }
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
        text("Ask1"); assertEquals(0, count("Ask11"))
        tap("Watch")
        text("Unwatch")
        assertTrue(s in user!!.watch)
        back(2)
        tap("Watchlist")
        text(s.symbol)
        tap("第三季度报告", substring = true)
        text("公告：第三季度报告", substring = true)
    }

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

    @Test fun newsListOpensArticle() {
        tap("Quotes"); tap("News")
        val first = stubs.news().first()
        tap(first.getString("title"))
        text(first.getString("summary"))
    }
}
