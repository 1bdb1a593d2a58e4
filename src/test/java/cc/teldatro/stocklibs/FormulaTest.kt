/*
 * Exercises the formula screens against the stub's Formulas data. Expected texts such as chain
 * counts, matrix returns and names are computed with stub functions like Formulas.detail and
 * Formulas.matrix rather than written as fixed numbers. Guests are expected to see sign-in prompts
 * and locks. In @SignedIn tests, the UI acts first and the test then checks the stub's records of
 * points, subscriptions, orders, drafts and review status.
 */
package cc.teldatro.stocklibs

import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Formulas

/** Market tab, the formula page, buying, past hits, the matrix, my formulas and the editor, screener, the add sheet. */
class FormulaTest : AppTest() {
    /**
     * The expected "active / total" text comes from the chain of F001's detail as a guest (null
     * user) in English.
     */
    @Test fun marketTabOpensFormulaPageWithStatsAndHits() {
        tap("Strategies"); text("S1"); tap("MA breakout")
        text("Forward return"); text("Win rate")
        val chain = Formulas.detail(Formulas.byCode("F001")!!, null, "en").getJSONObject("chain")
        text("${chain.getInt("active")} / ${chain.getInt("total")}")
        text("Sign in to subscribe to this formula")
        text("Past hits", substring = true)
    }

    @Test fun memberOnlyFormulaIsLocked() {
        tap("Strategies"); tap("Oversold rebound")
        text("Pro · Oversold rebound")
    }

    /**
     * The wait expects 380 points left (500 - 30 * 4), together with F002 in the user's
     * subscriptions.
     */
    @Test @SignedIn(points = 500) fun subscribeWithPoints() {
        tap("Strategies"); tap("Volume surge")
        text("Current balance", substring = true); press("Subscribe with points")
        // the stand-in takes the points before it records the subscription
        until { user!!.points == 500 - 30 * 4 && Formulas.subs[user!!.id]?.containsKey("F002") == true }
        text("Subscribed", substring = true)
    }

    @Test @SignedIn fun cashCheckoutOpensPayment() {
        tap("Strategies"); tap("20-day high")
        press("Pay with cash")
        text("Payment")
        // The order created by the cash checkout is the first in user.orders, and its "what"
        // object must name the kind "formula".
        assertEquals("formula", user!!.orders.first().getJSONObject("what").getString("kind"))
    }

    @Test fun pastHitsFullScreenAndStockFromMatrix() {
        tap("Strategies"); tap("MA breakout")
        // "↗" opens past hits full screen, and "✕" closes that view again.
        tap("↗")
        touchAt("‹")   // the overlay takes the touch: the formula page under it stays
        tap("✕")
        // The cell is row 0 of batch 0 of F001's matrix; its 5-day return is formatted like the
        // button, so 1.234 gives "+1.23%".
        val cell = Formulas.matrix(Formulas.byCode("F001")!!).getJSONArray("batches").getJSONObject(0).getJSONArray("rows").getJSONObject(0)
        val ret = cell.getJSONObject("rets").getDouble("5")
        press("%+.2f%%".format(ret)); tap("Open")
        text(cell.getString("name"))
    }

    @Test @SignedIn fun editorSavesAndSubmitsForReview() {
        tap("Me"); tap("My formulas"); tap("＋ New formula")
        type("Name", "Mine"); type("Formula", "PCT>2 AND CLOSE>MA(CLOSE,5)")
        press("Save draft"); text("Saved")
        // The saved draft is found as the first stub formula owned by this user, and its English
        // name must be the typed one.
        val f = Formulas.all.first { it.owner == user }
        assertEquals("Mine", f.name["en"])
        press("Submit for review"); press("Send code")
        // Submitting asks for a code sent to the user's phone, read back from the stub log; the
        // formula's status must then become pending_review.
        type("Verification code", codeFor(user!!.phone)); press("Confirm")
        until { Formulas.byCode(f.code)!!.status == "pending_review" }
    }

    @Test @SignedIn fun subscriptionsAndFavoritesListOpenFormula() {
        // The subscription, the favorite and the like are put straight into the stub, and the
        // lists must open the right formula pages.
        Formulas.subscribe(user!!, Formulas.byCode("F003")!!, 30)
        user!!.favorites += "F002"; user!!.likes += "F001"   // the server holds them; the app only lists them
        tap("Me"); tap("Favorites"); text("Likes"); text("MA breakout"); tap("Volume surge")
        text("Forward return"); back(2)
        tap("Subscriptions"); tap("20-day high")
        text("Forward return")
    }

    /**
     * The first prompt must fill in a formula and the second must answer with text containing
     * "into rules"; a free user then sees the Pro upsell leading to the plans.
     */
    @Test @SignedIn fun screenerRunsPresetAndGeneratesRule() {
        tap("Me"); tap("Screener")
        tap("MA breakout")
        text("Results · ", substring = true)
        type("Describe your screen in words", "up 3% on volume"); press("Generate with AI")
        text("Formula generated and filled in", substring = true)
        type("Describe your screen in words", "something vague"); press("Generate with AI")
        text("into rules", substring = true)
        text("Custom formulas need Pro."); press("Upgrade")
        text("Choose a plan")
    }

    @Test fun addSheetOpensNewFormulaEditor() {
        // A guest who asks for a new formula from the add sheet gets the sign-in notice.
        tap("\u2315"); tap("New formula")
        text("Sign in to edit formulas")
    }
}
