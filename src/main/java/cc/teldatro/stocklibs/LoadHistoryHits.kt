/*
 * Fetches history hits for a code off the main thread, then publishes items, profit and the access
 * notice into the caller's states, with the loading flag set around the work.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun loadHistoryHits(
    loading: MutableState<Boolean>,
    code: String,
    lang: String,
    hits: MutableState<List<JSONObject>>,
    profit: MutableState<JSONObject?>,
    accessNotice: MutableState<String>,
) {
    loading.value = true
    // The network call runs on Dispatchers.IO, and the state writes after it resume on the
    // caller's context.
    val j = withContext(Dispatchers.IO) { Api.historyHits(code, lang) }
    hits.value = j.items("items")
    profit.value = j?.optJSONObject("mfe_profit")
    // Both a missing access object and a missing notice yield an empty string, never null.
    accessNotice.value = j?.optJSONObject("access")?.optString("notice") ?: ""
    loading.value = false
}
