package cc.teldatro.stocklibs

import androidx.compose.foundation.background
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
import androidx.compose.material3.OutlinedButton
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

/** 模拟盘详情：账户概览 + 持仓 + 委托 + 下单 */
@Composable
fun SimDetailScreen(nav: Nav, lang: String, id: String, name: String) {
    val cs = MaterialTheme.colorScheme
    val sc = LocalStockColors.current
    var portfolio by remember { mutableStateOf<JSONObject?>(null) }
    var positions by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var orders by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableStateOf(0) }
    var showOrder by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // id / lang / 重试变化时重新拉取
    LaunchedEffect(id, lang, reloadKey) {
        loading = true; failed = false
        // The fetch runs off the main thread; when id, lang or reloadKey changes, the running
        // effect is cancelled and restarted, so only the latest request writes state.
        val r = withContext(Dispatchers.IO) { loadSim(id, lang) }
        // Failure covers both a transport error and a response whose "ok" field is missing or not
        // true; either way the old data stays, and only the retry box is shown.
        if (!r.ok || r.json?.optBoolean("ok") != true) {
            failed = true; loading = false; return@LaunchedEffect
        }
        portfolio = r.json?.optJSONObject("portfolio")
        positions = items(r.json, "positions")
        orders = items(r.json, "orders")
        loading = false
    }

    Column(Modifier.fillMaxSize()) {
        when {
            // weight(1f) keeps each state filling the space left in the column, so the loading,
            // error and content views take the same area.
            loading -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                LoadingBox(L.get("loading", lang))
            }
            // A successful response without a "portfolio" object also lands here, which makes the
            // later portfolio!! non-null.
            failed || portfolio == null -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reloadKey++ }
            }
            else -> {
                val p = portfolio!!
                val pnl = numOf(p, "pnl_pct")
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // 账户概览
                    Column(
                        Modifier.fillMaxWidth().background(cs.surface).padding(16.dp)
                    ) {
                        // An empty portfolio name falls back to the name passed in by the caller.
                        Text(p.optString("name").ifEmpty { name }, color = cs.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Text(fmtNum(numOf(p, "equity")), color = cs.onSurface, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        Text(fmtPct(pnl), color = pctColor(pnl, sc), fontSize = 14.sp)
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth()) {
                            KvCell(L.get("capital", lang), fmtNum(numOf(p, "capital"), 0), Modifier.weight(1f))
                            KvCell(L.get("cash", lang), fmtNum(numOf(p, "cash"), 0), Modifier.weight(1f))
                        }
                        Row(Modifier.fillMaxWidth()) {
                            KvCell(L.get("marketValue", lang), fmtNum(numOf(p, "market_value"), 0), Modifier.weight(1f))
                            // optInt gives 0 when "positions" is missing, so the count reads 0
                            // rather than failing.
                            KvCell(L.get("positionsCount", lang), p.optInt("positions").toString(), Modifier.weight(1f))
                        }
                    }
                    // 持仓
                    SectionTitle(L.get("holdings", lang))
                    CardBox {
                        if (positions.isEmpty()) {
                            StateBox(L.get("noPositions", lang))
                        } else {
                            positions.forEachIndexed { idx, it ->
                                if (idx > 0) ThinDivider()
                                val pl = numOf(it, "pnl_pct")
                                QuoteRow(
                                    name = it.optString("name"),
                                    sub = it.optString("market") + it.optString("symbol") +
                                            " × ${it.optInt("qty")}",
                                    price = fmtNum(numOf(it, "market_value") ?: numOf(it, "cost")),
                                    changePct = pl, lang = lang
                                ) { nav.push(Page.Stock(it.optString("market"), it.optString("symbol"), it.optString("name"))) }
                            }
                        }
                    }

                    // 下单入口（只读账户或提交中时禁用按钮）
                    SectionTitle(L.get("ordersTitle", lang))
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                        OutlinedButton(
                            onClick = { showOrder = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !submitting && !p.optBoolean("readonly", false)
                        ) { Text(L.get("doOrder", lang)) }
                    }

                    // 委托
                    CardBox {
                        // Submitting and reloadKey are passed as getter and setter lambdas, so the
                        // orders card reads the current values at call time and can bump reloadKey
                        // to trigger the LaunchedEffect reload.
                        OrdersCard(lang, orders, cs, sc, scope, nav, { submitting }, { submitting = it }, { reloadKey = it }, { reloadKey })
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }

    // The dialog needs a loaded portfolio; while loading or after a failure it is not composed,
    // even if showOrder is still true.
    if (showOrder && portfolio != null) {
        OrderDialog(
            lang = lang, submitting = submitting,
            onDismiss = { if (!submitting) showOrder = false },
            onConfirm = { side, code, qty, lmt ->
                scope.launch {
                    // reloadKey is handed over as a getter plus a setter, so after a submit the
                    // key can be bumped from its current value, which reruns the LaunchedEffect
                    // and refetches positions and orders.
                    submitOrder(code, nav, { submitting = it }, id, side, qty, lmt,
                        lang, { showOrder = it }, { reloadKey = it }, { reloadKey })
                }
            })
    }
}
