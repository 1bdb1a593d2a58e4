package cc.teldatro.stocklibs

import org.junit.Assert.assertEquals
import org.junit.Test

class ShellTest : AppTest() {
    @Test fun startsWithBrandAndServedTabs() {
        text("StockLibs")
        // the stand-in's config names the tabs (defaults would show L's "Watch" and "Me")
        listOf("Home", "Quotes", "Strategies", "Watchlist", "Me").forEach { text(it) }
        tap("Watchlist")
        // the bottom bar and the top bar's title
        assertEquals(2, count("Watchlist"))
    }
}
