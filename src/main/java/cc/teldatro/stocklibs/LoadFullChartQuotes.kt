/*
 * Requests quote and minute data for one code and returns them together.
 */
package cc.teldatro.stocklibs

internal suspend fun loadFullChartQuotes(code: String): Pair<Api.Res, Api.Res> {
    val symbol = code
    // The first element of the pair is the quote result and the second is the minute result. The
    // two requests run one after the other.
    return Api.get("/api/quotes/quote?code=$symbol") to Api.get("/api/quotes/minute?code=$symbol")
}
