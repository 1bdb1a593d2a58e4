/*
 * Builds a table of hold statistics from a list of JSON objects. An empty list shows a StateBox
 * with the noWinYet message and stops there. Otherwise a header row of four localized labels comes
 * first, then one row per object with a thin divider above each. Header and data rows use the same
 * weights (1, 1, 1.3, 1) and alignments, so the columns line up. Changing one row's weights
 * without the other would break that.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

class FormulaScreenHoldsContent(
    val holds: List<JSONObject>,
    val lang: String,
    val cs: ColorScheme,
    val stock: StockColors,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        if (holds.isEmpty()) {
            StateBox(L.get("noWinYet", lang))
            return
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            val hCols = listOf(L.get("holdDays", lang), L.get("winRate", lang), L.get("samples", lang), L.get("maxDd", lang))
            // The third column (samples) is 1.3 times wider. The first column is left-aligned and
            // the rest are right-aligned, matching the data cells below.
            hCols.forEachIndexed { idx, label ->
                Text(
                    label,
                    Modifier.weight(if (idx == 2) 1.3f else 1.0f),
                    color = cs.onSurfaceVariant,
                    fontSize = 11.sp,
                    textAlign = if (idx == 0) TextAlign.Start else TextAlign.End,
                )
            }
        }
        holds.forEach { h ->
            ThinDivider()
            // optInt gives 0 when a key is missing or not numeric, so such a row shows "0d" and 0
            // samples.
            val i = h.optInt("hold")
            val n = h.optInt("n")
            // isNull is true for a missing key or a JSON null. Such values become null and show as
            // a dash, instead of optDouble's NaN.
            val wr: Double? = if (h.isNull("win_rate")) null else h.optDouble("win_rate")
            val md: Double? = if (h.isNull("max_dd")) null else h.optDouble("max_dd")
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text("${i}d", Modifier.weight(1.0f), fontSize = 13.sp, color = cs.onSurface)
                // The win rate is a fraction. For example, 0.625 shows as "62.5%" in the up color.
                // Anything below 0.5 uses the down color, and a missing value uses the muted
                // color.
                Text(
                    if (wr != null) "%.1f%%".format(wr * 100.0) else "—",
                    Modifier.weight(1.0f),
                    color = if (wr == null) cs.onSurfaceVariant else if (wr >= 0.5) stock.up else stock.down,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End,
                )
                Text(n.toString(), Modifier.weight(1.3f), fontSize = 13.sp, color = cs.onSurfaceVariant, textAlign = TextAlign.End)
                // The max drawdown is also a fraction. For example, 0.083 shows as "8.3%". It is
                // always drawn in the down color, even when it shows a dash.
                Text(
                    if (md != null) "%.1f%%".format(md * 100.0) else "—",
                    Modifier.weight(1.0f),
                    color = stock.down,
                    fontSize = 13.sp,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}
