/*
 * Renders a list of order JSON objects as rows inside the caller's Column, or an empty-state box
 * when the list is empty. Each row shows the name, trade date and instrument on the left, and the
 * side with quantity, filled price and status on the right. Orders still pending or open get a
 * cancel link that launches cancelOrder in the given scope and hands it the shared busy and tick
 * states.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun ColumnScope.OrderRows(lang: String, orders: MutableState<List<JSONObject>>,
    cs: ColorScheme, stock: StockColors, scope: CoroutineScope, nav: Nav,
    busy: MutableState<Boolean>, tick: MutableState<Int>) {
    if (orders.value.isEmpty()) {
        StateBox(L.get("noOrders", lang))
    } else {
        orders.value.forEachIndexed { i, o ->
            if (i > 0) ThinDivider()
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(o.optString("name"), color = cs.onSurface, fontSize = 14.sp)
                    // Market and symbol are joined with no separator, so market "SH" with symbol
                    // "600000" shows as "SH600000".
                    Text(o.optString("trade_date") + " · " + o.optString("market") + o.optString("symbol"),
                        color = cs.onSurfaceVariant, fontSize = 11.sp)
                }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                    // Any side other than "sell", including a missing one, is labelled and
                    // coloured as a buy, and a missing qty shows as 0.
                    Text((if (o.optString("side") == "sell") L.get("sell", lang) else L.get("buy", lang)) + " " + o.optInt("qty"),
                        color = if (o.optString("side") == "sell") stock.down else stock.up, fontSize = 13.sp)
                    // A filled_price that is empty or not numeric reaches fmtNum as null.
                    Text(fmtNum(o.optString("filled_price").toDoubleOrNull()) + " · " + o.optString("status"),
                        color = cs.onSurfaceVariant, fontSize = 11.sp)
                    // Every other status gets no cancel link.
                    if (o.optString("status") == "pending" || o.optString("status") == "open") {
                        Text(L.get("cancelOrder", lang), color = cs.primary, fontSize = 11.sp,
                            modifier = Modifier.clickable {
                                // The click handler cannot suspend, so cancelOrder runs in a
                                // coroutine launched in the caller's scope.
                                scope.launch { cancelOrder(nav, busy, o, lang, tick) }
                            })
                    }
                }
            }
        }
    }
}

/** Cancels a waiting order of the account, then bumps tick so the account reloads. */
suspend fun cancelOrder(nav: Nav, busy: MutableState<Boolean>, order: JSONObject, lang: String, tick: MutableState<Int>) {
    busy.value = true
    val res = withContext(Dispatchers.IO) { Api.post("/api/app/sim/cancel", Api.body("order_id" to order.optString("id"))) }
    busy.value = false
    nav.toast(res.json?.optString("message").orEmpty().ifEmpty { L.get(if (res.ok) "done" else "loadFail", lang) })
    if (res.ok && res.json?.optBoolean("ok") == true) tick.value = tick.value + 1
}
