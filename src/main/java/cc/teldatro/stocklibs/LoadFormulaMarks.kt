/*
 * Fetches formula marks for one symbol, upper-casing the market before building the query.
 */
package cc.teldatro.stocklibs

import java.util.Locale

internal suspend fun loadFormulaMarks(market: String, symbol: String, lang: String): Api.Res {
    // Locale.ROOT keeps the casing the same whatever the device language is.
    val market = market.uppercase(Locale.ROOT)
    return Api.get("/api/formula-marks?market=$market&symbol=$symbol&hold=5&lang=$lang")
}
