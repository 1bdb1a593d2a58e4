/*
 * Builds a text button that clears the selected matrix cell state and then pushes the stock page
 * for that row.
 */
package cc.teldatro.stocklibs

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 矩阵格弹窗中的"查看详情"按钮：关闭弹窗并跳转到该股票详情页。 */
@Composable
private fun StatMatrixButton(
    nav: Nav,
    row: MxRow,
    state: MutableState<Triple<MxRow, Int, MxCell>?>,
    lang: String,
) {
    // remember 避免每 recompose 新建 button onClick lambda
    val onClick = remember(nav, row) {
        {
            // The cell triple is cleared before navigation runs.
            state.value = null
            nav.push(Page.Stock(row.market, row.symbol, row.name))
        }
    }
    // The label text comes from ViewDetailLabel, localized by lang.
    TextButton(onClick = onClick) { ViewDetailLabel(lang) }
}
