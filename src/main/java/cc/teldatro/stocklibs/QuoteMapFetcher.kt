/*
 * Fetches one live quote per hit, one after another, on the IO dispatcher.
 */
package cc.teldatro.stocklibs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 即时报价 map（对每条命中请求 /api/quotes/quote?code=…），键为大写代码。
suspend fun fetchFreshQuotes(hitsSnapshot: List<JSONObject>): Map<String, JSONObject> =
    withContext(Dispatchers.IO) {
        hitsSnapshot.mapNotNull { b ->
            val fc = (b.optString("market") + b.optString("symbol")).lowercase()
            val g = Api.get("/api/quotes/quote?code=$fc")
            // Failed or non-ok quotes are dropped, and for duplicate codes the last one wins.
            if (g.json != null && g.json.optBoolean("ok")) fc.uppercase() to g.json else null
        }.toMap()
    }
