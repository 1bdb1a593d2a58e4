/*
 * Shows the points recharge packages fetched from the server and starts a purchase for the tapped
 * one. The package list reloads on the IO dispatcher whenever the language changes, and the screen
 * shows a loading box, a failure box or the list. A tap either opens the manual payment path or
 * launches purchaseOrder, which reports progress through payLoading and hands back a pendingOrder
 * that opens the PayHost overlay until it is closed or paid.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ===================== 积分充值（服务端套餐）=====================

@Composable
fun RechargeScreen(nav: Nav, lang: String) {
    // Only the up colour is used, for the bonus line.
    val b = localStockColors.current
    // This config flag picks the purchase path for every row.
    val manualPay = localAppConf.current.manualPay
    val scope = rememberCoroutineScope()
    var pkgs by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var payLoading by remember { mutableStateOf(false) }
    var pendingOrder by remember { mutableStateOf<PayOrder?>(null) }
    // Keyed on lang, so a language switch sets loading again and refetches the packages.
    LaunchedEffect(lang) {
        loading = true; val r = withContext(Dispatchers.IO) { rechargeRequest() }
        // A failed or empty response gives an empty list, which shows the loadFail box.
        pkgs = items(r.json, "packages"); loading = false
    }
    Box(modifier = Modifier.fillMaxSize()) {
    when {
        loading -> LoadingBox(L.get("loading", lang))
        pkgs.isEmpty() -> StateBox(L.get("loadFail", lang))
        else -> Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // 在线支付提示
            Text(L.get("openPayHint", lang),
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp))
            CardBox {
                pkgs.forEachIndexed { i, p ->
                    if (i > 0) ThinDivider()
                    // Missing fields fall back to org.json defaults, which are 0 for optInt and
                    // NaN for optDouble.
                    val points = p.optInt("points"); val bonus = p.optInt("bonus"); val price = p.optDouble("price")
                    // Keyed on every captured value, so the click lambda is rebuilt only when one
                    // of them changes.
                    val onBuy: () -> Unit = remember(manualPay, nav, scope, points, lang, bonus, price) {
                        {
                            // The manual path never calls purchaseOrder, so payLoading and
                            // pendingOrder stay untouched.
                            if (manualPay) nav.manualPay()
                            else scope.launch { purchaseOrder(points, lang, bonus, price, nav, { payLoading = it }, { pendingOrder = it }) }
                        }
                    }
                    // Clicks are disabled while payLoading is true, so a second tap cannot start
                    // another order.
                    Row(modifier = Modifier.fillMaxWidth().clickable(enabled = !payLoading, onClick = onBuy).padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("$points ${L.get("pointsBalance", lang)}",
                                fontSize = 15.sp, fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.onSurface)
                            // The bonus line is shown only for a positive bonus.
                            if (bonus > 0) Text("+$bonus", fontSize = 11.sp, color = b.up)
                        }
                        // Zero decimals with half-up rounding, so a price of 29.5 shows as ¥30.
                        Text("¥%.0f".format(price),
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    }
    // 待付款订单浮层
    pendingOrder?.let { order ->
        PayHost(lang, order,
            { pendingOrder = null },
            { pendingOrder = null; nav.toast(L.get("payDone", lang)) })
    }
}
