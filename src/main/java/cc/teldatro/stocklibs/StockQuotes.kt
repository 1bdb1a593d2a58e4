package cc.teldatro.stocklibs

/** The quote + minute-quote GET pair for one symbol. */
suspend fun stockQuotes(code: String): Pair<Api.Res, Api.Res> =
    Pair(Api.get("/api/quotes/quote?code=$code"), Api.get("/api/quotes/minute?code=$code"))
