/*
 * Fetches the buy quote on the IO dispatcher and writes the result into the caller's state.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// loadBuyQuote（开仓推荐报价拉取）。调用方传入状态容器。
internal suspend fun loadBuyQuote(brief: FormulaBrief, lang: String, buy: MutableState<JSONObject?>) {
    val s = withContext(Dispatchers.IO) { fetchBuyQuote(brief, lang) }
    // A null result is written too, which clears any earlier quote.
    buy.value = s
}
