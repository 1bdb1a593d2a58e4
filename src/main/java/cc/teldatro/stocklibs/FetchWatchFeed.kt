/*
 * Requests up to ten watchlist feed entries in the given language and passes the JSON to items.
 */
package cc.teldatro.stocklibs

import org.json.JSONObject

internal suspend fun fetchWatchFeed(lang: String): List<JSONObject> =
    items(Api.get("/api/app/watchlist/feed?limit=10&lang=" + lang).json)
