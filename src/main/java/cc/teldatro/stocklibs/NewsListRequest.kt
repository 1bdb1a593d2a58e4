/*
 * Fetches up to 30 news items for the given language.
 */
package cc.teldatro.stocklibs

suspend fun newsListRequest(lang: String): Api.Res =
    Api.get("/api/quotes/news?limit=30&lang=$lang")
