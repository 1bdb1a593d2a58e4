/*
 * Requests the signed-in user's watchlist in the given language from the API.
 */
package cc.teldatro.stocklibs

internal suspend fun fetchWatchlist(lang: String): Api.Res = Api.get("/api/app/watchlist?lang=" + lang)
