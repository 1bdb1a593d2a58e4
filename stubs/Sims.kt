/*
 * Simulated trading of the StockLibs server stand-in (see StubServer.kt): accounts per user at
 * Market's prices. A market order (no price) fills at the last price when cash (or, to sell, the
 * shares) allow; a limit order waits until the price reaches it; waiting orders can be cancelled;
 * equity and P&L follow prices.
 */
package stubs

import org.json.JSONObject

class Sim(val id: Int, val user: User, val name: String, val capital: Double, val maxPositions: Int) {
    var cash = capital
    val shares = linkedMapOf<Stock, Int>()
    val cost = mutableMapOf<Stock, Double>()
    val orders = mutableListOf<JSONObject>()
    val value get() = shares.entries.sumOf { (s, q) -> s.last * q }
    val equity get() = cash + value
    /** Buying s would open a position beyond the account's limit. */
    fun full(s: Stock) = s !in shares && shares.size >= maxPositions
}

object Sims {
    val all = mutableListOf<Sim>()
    private var seq = 1
    private var orderSeq = 1

    /** Accounts a user may hold: 2 on the free tier, 10 for members. */
    private fun limit(u: User) = if (u.tier == "free") 2 else 10

    private fun pnl(s: Sim) = round2((s.equity / s.capital - 1) * 100)

    /** Tries to fill an order at the last price; true when it filled. */
    private fun tryFill(sim: Sim, o: JSONObject): Boolean {
        val s = Market.byCode(o.getString("code")) ?: return false
        val qty = o.getInt("qty"); val limit = o.optDouble("price", 0.0); val px = s.last
        val buy = o.getString("side") == "buy"
        if (limit > 0 && (if (buy) px > limit else px < limit)) return false
        if (buy) {
            if (sim.cash < px * qty || sim.full(s)) return false
            val held = sim.shares[s] ?: 0
            sim.cost[s] = ((sim.cost[s] ?: 0.0) * held + px * qty) / (held + qty)
            sim.cash -= px * qty; sim.shares[s] = held + qty
        } else {
            val held = sim.shares[s] ?: 0
            if (held < qty) return false
            sim.cash += px * qty
            if (held == qty) { sim.shares.remove(s); sim.cost.remove(s) } else sim.shares[s] = held - qty
        }
        o.put("status", "filled").put("filled_price", px).put("trade_date", Market.date)
        return true
    }

    /** Fills the waiting limit orders whose price is reached (the ticker calls this). */
    fun fill() = all.forEach { sim -> sim.orders.filter { it.getString("status") == "open" }.forEach { tryFill(sim, it) } }

    fun routes() {
        val route = StubServer::route
        fun mine(r: Req, id: String): Sim? = all.firstOrNull { it.id.toString() == id && it.user == r.user }
        route("GET", "/api/app/sim") { r ->
            val u = r.user ?: return@route needLogin()
            val list = all.filter { it.user == u }
            ok("portfolios" to arr(list.map { obj("id" to it.id, "name" to it.name, "kind" to "manual", "equity" to round2(it.equity),
                "pnl_pct" to pnl(it), "positions" to it.shares.size, "cash" to round2(it.cash)) }),
                "used_manual" to list.size, "limit" to limit(u), "limit_hint" to "")
        }
        route("POST", "/api/app/sim/create") { r ->
            val u = r.user ?: return@route needLogin(); val b = r.body
            val name = b.optString("name").trim(); val capital = b.optDouble("capital", 0.0); val maxPos = b.optInt("max_positions")
            when {
                all.count { it.user == u } >= limit(u) -> fail("account limit reached", 200, "error" to "limit_reached", "detail" to "")
                name.isEmpty() || capital < 1000 || maxPos !in 1..20 -> fail("a name, a capital of 1000 or more and 1-20 positions are needed")
                else -> { all += Sim(seq++, u, name, capital, maxPos); ok("message" to "") }
            }
        }
        route("GET", "/api/app/sim/detail") { r ->
            val sim = mine(r, r.q("id")) ?: return@route r.user?.let { fail("no such account", 404) } ?: needLogin()
            ok("portfolio" to obj("name" to sim.name, "equity" to round2(sim.equity), "pnl_pct" to pnl(sim), "capital" to sim.capital,
                "cash" to round2(sim.cash), "market_value" to round2(sim.value), "positions" to sim.shares.size, "readonly" to false),
                "positions" to arr(sim.shares.map { (s, q) -> obj("name" to s.name, "market" to s.market, "symbol" to s.symbol, "qty" to q,
                    "market_value" to round2(s.last * q), "cost" to round2(sim.cost[s] ?: 0.0), "pnl_pct" to round2((s.last / (sim.cost[s] ?: s.last) - 1) * 100)) }),
                "orders" to arr(sim.orders))
        }
        route("POST", "/api/app/sim/order") { r ->
            val b = r.body; val sim = mine(r, b.optString("portfolio_id")) ?: return@route r.user?.let { fail("no such account", 404) } ?: needLogin()
            val s = Market.stocks.firstOrNull { it.symbol == b.optString("symbol") } ?: return@route fail("unknown stock ${b.optString("symbol")}")
            val side = b.optString("side"); val qty = b.optInt("qty"); val price = b.optString("price").toDoubleOrNull() ?: 0.0
            if (side !in setOf("buy", "sell") || qty <= 0 || qty % 100 != 0) return@route fail("a side and a quantity in lots of 100 are needed")
            val o = obj("id" to "${orderSeq++}", "name" to s.name, "code" to s.code, "market" to s.market, "symbol" to s.symbol, "side" to side,
                "qty" to qty, "price" to price, "filled_price" to "", "status" to "open", "trade_date" to Market.date)
            when {
                tryFill(sim, o) -> { sim.orders.add(0, o); ok("message" to "filled at ${o.get("filled_price")}") }
                price <= 0 -> fail(when { side == "sell" -> "not enough shares"
                    sim.full(s) -> "the account's position limit (${sim.maxPositions}) is reached"
                    else -> "not enough cash" })
                else -> { sim.orders.add(0, o); ok("message" to "waiting for $price") }
            }
        }
        route("POST", "/api/app/sim/cancel") { r ->
            val u = r.user ?: return@route needLogin()
            val o = all.filter { it.user == u }.flatMap { it.orders }.firstOrNull { it.getString("id") == r.body.optString("order_id") } ?: return@route fail("no such order", 404)
            if (o.getString("status") != "open") return@route fail("only waiting orders can be cancelled")
            o.put("status", "cancelled"); ok("message" to "")
        }
    }
}
