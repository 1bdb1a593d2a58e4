/*
 * Draws the buy section of a formula screen and the performance rows, reading every figure from
 * org.json objects. BuyBlock is a titled card: a wider left column with slab figures and targets,
 * a right column with the buy-point callout, then the user's position row. BuyBlock itself holds
 * no state and forwards its callbacks to those children. PerfRow turns the fields n, win_rate, avg
 * and max_dd into percentage text and colours.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
private fun BuyBlock(
    lang: String,
    brief: FormulaBrief,
    perf: JSONObject?,
    podStats: JSONObject?,
    myAvg: String,
    myShares: Boolean,
    onNotify: (String) -> Unit,
    onRemind: () -> Unit,
    onClearMine: () -> Unit,
    onEdit: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val sc = LocalStockColors.current
    SectionTitle(L.get("buyTitle", lang))
    CardBox {
        // 左:成长数字 + 目标 · 右:推荐点
        Row {
            // The weights 1.4 and 1 give the left column 1.4 / 2.4, about 58% of the row width.
            Column(modifier = Modifier.weight(1.4f)) {
                SlabBlock(perf, lang)
                Spacer(Modifier.height(12.dp))
                TargetRow(podStats, myAvg, lang)
            }
            Column(modifier = Modifier.weight(1f)) {
                BuyPointCallout(podStats, cs, lang, onRemind)
            }
        }
        Spacer(Modifier.height(12.dp))
        // 我的持仓记录 · 提醒 / 持仓成本
        MyPositionRow(sc, lang, onNotify, myShares, onClearMine, onEdit)
    }
}

/**
 * Shows a header with the label and win rate, and adds a detail row only when there are samples.
 */
@Composable
internal fun PerfRow(label: String, p: JSONObject?, lang: String, sc: StockColors) {
    val cs = MaterialTheme.colorScheme
    // optInt yields 0 for a missing key, so a null p and an absent "n" both hide the detail row.
    val n = p?.optInt("n") ?: 0
    // isNull is true for an absent key as well as JSON null, so both cases leave wr as null.
    val wr = if (p != null && !p.isNull("win_rate")) p.optDouble("win_rate") else null
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = cs.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // With wr = 0.634 and n = 12 the text is "63.4%". If n is 0 the placeholder text
            // shows, but the colour below still follows wr.
            val wrText = when {
                wr != null && n > 0 -> "%.1f%%".format(wr * 100)
                else -> L.get("noWinYet", lang)
            }
            val c = when {
                wr == null -> cs.onSurfaceVariant
                // A rate of exactly 0.5 counts as up.
                wr >= 0.5 -> sc.up
                else -> sc.down
            }
            Text(wrText, color = c, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        if (n > 0) {
            Spacer(Modifier.height(2.dp))
            Text(L.get("winRate", lang), color = cs.onSurfaceVariant, fontSize = 10.sp)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                KvCell(L.get("samples", lang), "$n", Modifier.weight(1f))
                // avg is a fraction with two decimals, so 0.0123 shows "1.23%". The colour comes
                // from pctColor whenever p exists, even when the text is a dash.
                KvCell(L.get("avgRet", lang),
                    if (p != null && !p.isNull("avg")) "%.2f%%".format(p.optDouble("avg") * 100) else "—",
                    Modifier.weight(1f),
                    p?.let { pctColor(p.optDouble("avg"), sc) })
                // Drawdown keeps one decimal, so -0.157 shows "-15.7%", and it is always drawn in
                // the down colour.
                KvCell(L.get("maxDd", lang),
                    if (p != null && !p.isNull("max_dd")) "%.1f%%".format(p.optDouble("max_dd") * 100) else "—",
                    Modifier.weight(1f),
                    sc.down)
            }
        }
    }
}
