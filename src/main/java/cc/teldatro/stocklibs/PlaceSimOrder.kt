/*
 * Posts a simulated order for a portfolio, and sends a non-positive price as an empty string
 * instead of a number.
 */
package cc.teldatro.stocklibs

suspend fun placeSimOrder(id: String, side: String, mk: String, sym: String,
                                      qty: Int, price: Double): Api.Res =
    Api.post("/api/app/sim/order", Api.body(
        "portfolio_id" to id, "side" to side, "market" to mk,
        "symbol" to sym, "qty" to qty, "price" to (if (price > 0) price else ""))
    )
