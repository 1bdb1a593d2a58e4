package cc.teldatro.stocklibs

/**
 * Issues the same request as newsListRequest: 30 items, lang unencoded.
 */
suspend fun newsRequest(lang: String): Api.Res =
    Api.get("/api/quotes/news?limit=30&lang=$lang")
