/*
 * Fetches up to twelve announcements for a stock code and language on the IO dispatcher, passing
 * the response JSON to items.
 */
package cc.teldatro.stocklibs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun StockScreenAnnouncements(code: String, lang: String): List<JSONObject> =
    withContext(Dispatchers.IO) {
        val r = Api.get("/api/quotes/announcements?code=$code&limit=12&lang=$lang")
        items(r.json)
    }
