/*
 * Loads formula detail and trade state together, then puts both into caller state, with a loading
 * flag set around the fetch.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// loadDetail（内容详情+交易状态）。调用方传入状态容器。
internal suspend fun loadFormulaDetail(
    brief: FormulaBrief,
    lang: String,
    loading: MutableState<Boolean>,
    detail: MutableState<JSONObject?>,
    tradeState: MutableState<String>,
) {
    loading.value = true
    val pair = withContext(Dispatchers.IO) { fetchFormula(brief, lang) }
    // first holds the detail response and second the trade-state response.
    val r = pair.first
    val s = pair.second
    // 锁定态 ok=false 时仍把 body 给 detail
    detail.value = if (r.json != null && (r.json.optBoolean("ok") || r.json.optBoolean("locked"))) r.json else null
    // A null body, a missing key or an empty string all become "closed".
    tradeState.value = run { val js = s.json; js?.optString("trade_state") ?: "" }.ifEmpty { "closed" }
    loading.value = false
}
