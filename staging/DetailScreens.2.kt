/*
 * Shows a points screen: the balance and history are fetched off the main thread, then a header
 * with the balance and a recharge button is drawn above a scrollable card of entries with signed,
 * colour-coded amounts. The results, the loading flag and the effect key are remembered values, so
 * they survive recomposition. The loading and empty states take the space left below in the
 * column.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ─────────────────────────── points ───────────────────────────
@Composable
fun PointsScreen(nav: Nav, lang: String) {
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var balance by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    // The effect below is keyed on this value, so changing it runs the fetch again even when the
    // language stays the same.
    var refreshKey by remember { mutableStateOf(0) }
    // Compose cancels a running effect and starts it again when lang or refreshKey changes.
    // Setting loading first makes a refetch show the spinner instead of the old data.
    LaunchedEffect(lang, refreshKey) {
        loading = true
        // The request runs on the IO dispatcher. The state writes after it run back in the
        // effect's own context.
        val r = withContext(Dispatchers.IO) { pointsRequest(lang) }
        rows = items(r.json)
        // A missing "balance" object gives 0 through the elvis operator. A missing "points" key
        // also gives 0, because that is optInt's default.
        balance = r.json?.optJSONObject("balance")?.optInt("points") ?: 0
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) lets the loading box fill the column's remaining height. run groups the else
        // branch's composables into one block.
        if (loading) Box(Modifier.weight(1f)) { LoadingBox(L.get("loading", lang)) } else run {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(balance.toString(), fontSize = 28.sp, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text(L.get("pointsBalance", lang), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(bottom = 4.dp))
                Spacer(Modifier.weight(1f))
                Button(onClick = { nav.push(Page.Recharge) }) {
                    Text(L.get("rechargeNow", lang), fontSize = 13.sp)
                }
            }
            // An empty history still shows the balance header, with the empty message filling the
            // space beneath it.
            if (rows.isEmpty()) Box(Modifier.weight(1f)) { StateBox(L.get("empty", lang)) } else run {
                // The weight is applied before verticalScroll, so the list is held to the height
                // left under the header and scrolls inside it.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    CardBox {
                        // The index check draws a divider only between rows, never above the first
                        // one.
                        rows.forEachIndexed { index, item ->
                            if (index > 0) ThinDivider()
                            Row(
                                Modifier.fillMaxWidth().padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.optString("title"), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
                                    Text(item.optString("time"), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                val amount = item.optInt("amount")
                                // A zero amount counts as non-negative and is shown in the up
                                // colour.
                                val color = if (amount >= 0) LocalStockColors.current.up else LocalStockColors.current.down
                                Text(fmtSigned(amount, 0), fontSize = 15.sp, fontWeight = FontWeight.Medium, color = color)
                            }
                        }
                    }
                    // This trailing space keeps the card's last row clear of the bottom edge when
                    // the list is scrolled to its end.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
