/*
 * Draws the two sides of an order book in a column. Ask levels come first, in reverse array order.
 * Then, only when both sides have levels, a price header sits between two dividers. Bid levels
 * follow in array order. Asks use the sell label and down colour, and bids use the buy label and
 * up colour. Each DepthRow gets the same maxVol and prevClose.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

@Composable
internal fun ColumnScope.StockScreenBookColumn(
    asks: JSONArray?,
    lang: String,
    stock: StockColors,
    maxVol: Double,
    prevClose: Double?,
    bids: JSONArray?,
    last: Double?,
    cs: ColorScheme,
    change: Double?,
    pct: Double?
) {
        // asks, from the last entry back to the first
        if ((asks?.length() ?: 0) - 1 >= 0) {
            // The outer check ensures asks is non-null and non-empty, so the !! cannot fail. Three
            // asks draw indexes 2, 1, 0.
            var i = (asks?.length() ?: 0) - 1
            while (true) {
                DepthRow(asks!!.optJSONObject(i), L.get("sell", lang), stock.down, stock, lang, maxVol, prevClose)
                // Breaking before the decrement stops at index 0 and never reaches -1.
                if (i == 0) break
                i--
            }
        }
        // A one-sided book shows its rows with no header or dividers.
        if ((bids?.length() ?: 0) > 0 && (asks?.length() ?: 0) > 0) {
            ThinDivider()
            val priceColor = when {
                last == null -> cs.onSurface
                // The 1e-9 margin keeps a price equal to prevClose neutral. A missing or
                // non-positive prevClose also falls through to onSurface.
                prevClose != null && prevClose > 0 && last > prevClose + 1e-9 -> stock.up
                prevClose != null && prevClose > 0 && last < prevClose - 1e-9 -> stock.down
                else -> cs.onSurface
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                Text(fmtNum(last), color = priceColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                val chg = change; val pc = pct
                Text(buildString {
                    // Positives get an explicit plus, and negatives keep the minus from format.
                    // For example, change 1.5 and pct -0.8 give "+1.50  -0.80%".
                    if (chg != null) append((if (chg > 0) "+" else "") + "%.2f".format(chg))
                    if (pc != null) { if (isNotEmpty()) append("  "); append((if (pc > 0) "+" else "") + "%.2f".format(pc) + "%") }
                }, color = priceColor, fontSize = 12.sp, modifier = Modifier.padding(bottom = 2.dp))
                // The weighted spacer takes the leftover width, which keeps the price and change
                // pinned left.
                Spacer(Modifier.weight(1f))
            }
            ThinDivider()
        }
        // bids
        val nb = bids?.length() ?: 0
        // Bids draw top to bottom in array order.
        if (nb > 0) for (i in 0 until nb) DepthRow(bids!!.optJSONObject(i), L.get("buy", lang), stock.up, stock, lang, maxVol, prevClose)
}
