/*
 * Fetches history hits off the main thread and splits the JSON into items, profit and access
 * notice state.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// loadHistory（历史命中加载）。调用方传入状态容器。
internal suspend fun loadHistory(brief: FormulaBrief, lang: String, histHits: MutableState<List<JSONObject>>, histProfit: MutableState<JSONObject?>, histAccessNotice: MutableState<String>) {
    val hj = withContext(Dispatchers.IO) { fetchHistoryHits(brief, lang) }
    histHits.value = items(hj, "items")
    // Stays null when the response or its mfe_profit object is absent.
    histProfit.value = hj?.optJSONObject("mfe_profit")
    // Empty when the access object is missing.
    histAccessNotice.value = hj?.optJSONObject("access")?.optString("notice") ?: ""
}
