/*
 * Renders a vertically scrolling side panel for one stock quote held as a JSON object: an
 * order-book depth section when it applies, then a grid of key figures, then an optional data
 * timestamp. The quote, language, color scheme and stock colors are fixed at construction, and
 * calling the instance as a composable with a modifier draws the panel. Every label goes through
 * L.get with the stored language. Numbers are read with numOf and formatted by fmtNum or fmtBig. A
 * null quote skips the depth and timestamp sections but still draws the key-data grid.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

class FullChartSide(
    private val quote: JSONObject?,
    private val lang: String,
    private val colorScheme: ColorScheme,
    private val stock: StockColors
) {
    @Composable
    operator fun invoke(m: Modifier) {
        Column(modifier = m.verticalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val bids = quote?.optJSONArray("bids")
            val asks = quote?.optJSONArray("asks")
            // Depth shows when either side has at least one level, so a book with asks but no bids
            // still gets the header and its ask rows.
            val hasDepth = ((bids?.length() ?: 0) > 0) || ((asks?.length() ?: 0) > 0)

            if (hasDepth) {
                Text(text = L.get("depth", lang), color = colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                run {
                    // asks are shown in reverse order
                    val asksSize = asks?.length() ?: 0
                    // With three ask levels the indices run 2, 1, 0 from top to bottom. The
                    // non-null assertion holds because asksSize is 0 when asks is null, so the
                    // loop body never runs in that case.
                    for (ii in asksSize - 1 downTo 0) {
                        FsDepthRow(asks!!.optJSONObject(ii), label = L.get("sell", lang), textColor = stock.up, unit = L.get("lot", lang))
                    }
                }
                // The divider separates the two sides, so it is drawn only when both asks and bids
                // have levels.
                if ((bids?.length() ?: 0) > 0 && (asks?.length() ?: 0) > 0) {
                    ThinDivider()
                }
                run {
                    val bidsSize = bids?.length() ?: 0
                    for (ii in 0 until bidsSize) {
                        // Bids render in index order. As with asks, bidsSize is 0 for a null
                        // array, so the assertion is reached only when bids exists.
                        FsDepthRow(bids!!.optJSONObject(ii), label = L.get("buy", lang), textColor = stock.down, unit = L.get("lot", lang))
                    }
                }
            } else if (quote != null && quote.optInt("depth_levels", 1) == 0) {
                // This branch runs only when no levels exist and the quote explicitly reports
                // depth_levels as 0. A missing key defaults to 1, so no depth section appears at
                // all.
                Text(text = L.get("depth", lang), color = colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(text = L.get("noDepth", lang), color = colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }

            Spacer(Modifier.height(8.dp))
            Text(text = L.get("keyData", lang), color = colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Each key-data row holds two cells of weight 1f, so each cell takes half the
                // width.
                FsKv(L.get("open", lang), fmtNum(numOf(quote, "open")), modifier = Modifier.weight(1f))
                FsKv(L.get("high", lang), fmtNum(numOf(quote, "high")), modifier = Modifier.weight(1f))
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                FsKv(L.get("low", lang), fmtNum(numOf(quote, "low")), modifier = Modifier.weight(1f))
                FsKv(L.get("pre", lang), fmtNum(numOf(quote, "prev_close")), modifier = Modifier.weight(1f))
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                FsKv(L.get("amount", lang), fmtBig(numOf(quote, "amount"), lang), modifier = Modifier.weight(1f))
                FsKv(L.get("volume", lang), fmtBig(numOf(quote, "volume"), lang), modifier = Modifier.weight(1f))
            }
            val h = numOf(quote, "high")
            val l = numOf(quote, "low")
            val pcValue = numOf(quote, "prev_close")
            // Amplitude is (high - low) / prev_close * 100. For example, high 10.5, low 9.9 and
            // prev_close 10 give "6.00%". A non-positive or missing prev_close shows a dash, which
            // avoids dividing by zero.
            val amp = if (h != null && l != null && pcValue != null && pcValue > 0.0) String.format("%.2f%%", (h - l) / pcValue * 100) else "—"
            val vol = numOf(quote, "volume")
            val amt = numOf(quote, "amount")
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                FsKv(L.get("amp", lang), amp, modifier = Modifier.weight(1f))
                // The average price is amount / volume, so 1000000 / 50000 shows "20.00". A zero
                // or missing volume shows a dash. String.format uses the default locale, so the
                // decimal separator follows the device.
                FsKv(L.get("avg", lang), if (amt != null && vol != null && vol > 0.0) String.format("%.2f", amt / vol) else "—", modifier = Modifier.weight(1f))
            }
            // org.json's optString returns an empty string for a missing key, so the timestamp
            // line is hidden both then and when the quote is null.
            val asof = quote?.optString("asof") ?: ""
            if (asof.length > 0) {
                Spacer(Modifier.height(6.dp))
                Text(text = L.get("dataTime", lang) + " " + asof, color = colorScheme.onSurfaceVariant, fontSize = 10.sp)
            }
        }
    }
}
