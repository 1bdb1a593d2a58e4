/*
 * Renders the history-hits section from states the caller owns: a profit line from profit, then a
 * table of hits whose row pick closes the current view and pushes a stock page onto nav. This
 * composable only reads the states, while loadHistoryHits fills hits and profit.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** 历史同类信号 — 利润小计 + 全宽表（点击切股票详情）。 */
@Composable
internal fun HistoryHitsContent(
    lang: String,
    stock: StockColors,
    cols: List<Int>,
    onClose: () -> Unit,
    nav: Nav,
    profit: MutableState<JSONObject?>,
    hits: MutableState<List<JSONObject>>,
    showAll: MutableState<Boolean>,
) {
    HistProfitLine(profit.value, lang, stock)
    // Reading each .value here subscribes this composable, so writes from loadHistoryHits trigger
    // a recomposition.
    val items = hits.value
    val showAllFinal = showAll.value
    // remember 避免每 recompose 新建 lambda
    val onPickStock = remember(onClose, nav) {
        { market: String, symbol: String, name: String ->
            onClose(); nav.push(Page.Stock(market, symbol, name))
        }
    }
    // The only size that depends on showAll is 44.dp when all rows are shown, 60.dp otherwise.
    HistTable(items, cols, showAllFinal, 236.dp, if (showAllFinal) 44.dp else 60.dp, 68.dp,26.dp, 40.dp, lang, stock,
        onPickStock)
    Spacer(Modifier.height(12.dp))
}
