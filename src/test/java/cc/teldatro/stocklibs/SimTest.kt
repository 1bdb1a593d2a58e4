package cc.teldatro.stocklibs

import org.junit.Assert.assertEquals
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Test
import stubs.Market
import stubs.Sims

/** Simulated trading: accounts, create, detail, orders, cancel. */
class SimTest : AppTest() {
    private fun openNewAccount(name: String) {
        tap("Me"); tap("Paper trading"); press("New account")
        type("Name", name); press("Confirm")
        until { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }   // the dialog has closed
        tap(name)
    }

    @Test @SignedIn fun createBuyAtMarketAndOpenHolding() {
        val s = Market.stocks.first { it.symbol == "600036" }
        openNewAccount("A1")
        press("Place order"); type("Stock code", s.symbol); press("Confirm order")
        until { Sims.all.first { it.user == user }.shares[s] == 100 }
        tap(s.name); text("Order book")
    }

    @Test @SignedIn fun limitOrderWaitsAndIsCancelled() {
        val s = Market.stocks.first { it.symbol == "600036" }
        openNewAccount("A2")
        // The test expects an order at a limit of 1 not to fill. It then stays open, so the Cancel
        // order button appears and no shares are bought.
        press("Place order"); type("Stock code", s.symbol); type("Limit price", "1"); press("Confirm order")
        text("Cancel order"); tap("Cancel order")
        until { Sims.all.first { it.user == user }.orders.first().getString("status") == "cancelled" }
        assertEquals(0, Sims.all.first { it.user == user }.shares.size)
    }
}
