/*
 * Shows the orders as one card and lets the user pay an unpaid order or open its vouchers.
 * OrdersScreen loads rows on the IO dispatcher whenever the language or a refresh counter changes,
 * then shows a loading, empty or list view. OrdersCardContent draws each row and, when Pay is
 * tapped, writes a PayOrder into shared state. While that state is non-null, OrdersScreen overlays
 * PayHost.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun OrdersScreen(nav: Nav, lang: String) {
    val manualPay = LocalAppConf.current.manualPay
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Incremented after a payment so the list is loaded again.
    val counter = remember { mutableStateOf(0) }
    val order = remember { mutableStateOf<PayOrder?>(null) }
    // Keyed on both lang and counter, so a language switch or a finished payment restarts the
    // load, and a change of key cancels a load still running.
    LaunchedEffect(lang, counter.value) {
        loading.value = true
        val res = withContext(Dispatchers.IO) { loadOrders(lang) }
        rows.value = items(res.json)
        loading.value = false
    }
    Column(Modifier.fillMaxSize()) {
        if (loading.value) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { LoadingBox(L.get("loading", lang)) }
        } else if (rows.value.isEmpty()) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { StateBox(L.get("empty", lang)) }
        } else {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                CardBox(Modifier.padding(top = 12.dp)) {
                    OrdersCardContent(rows, lang, manualPay, nav, order)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // The first callback only dismisses the dialog; the second also increments counter, which
    // re-runs the effect above and reloads the list.
    order.value?.let { PayHost(lang, it, { order.value = null }, { order.value = null; counter.value += 1 }) }
}
@Composable
private fun OrdersCardContent(rows: MutableState<List<JSONObject>>, lang: String, manualPay: Boolean, nav: Nav, order: MutableState<PayOrder?>) {
    rows.value.forEachIndexed { i, o ->
        ZList(o.stockTitle(), listOf(L("订单号", "No.") to o.orderid(), L("货币", "Ccy") to o.s("ccy"), L("份数", "Copies") to "${o.i("copies")}", L("总金额", "Total") to o.money("total"), L("已付", "Paid") to o.money("paid"), L("状态", "Status") to Format.status(o.i("status"), lang)), tail = { if (o.i("status") == 0 && manualPay) BtnSmall(if (Locale.isZh(lang)) "支付" else "Pay", Mint, Color.Black) { order.value = PayOrder(o.orderid(), o.i("stock"), o.i("ccy"), o.i("total"), null) } else if (o.i("status") == 3) BtnSmall(L.get("vouchers", lang), MintLt, Mint) { nav.to("vouchers/${o.orderid()}") } })
        // Dividers go only between rows: with three rows, lines follow the first and second rows,
        // not the last.
        if (i < rows.value.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(Stroke))
    }
}
