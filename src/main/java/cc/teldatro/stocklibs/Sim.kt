/*
 * Lists a user's simulated trading portfolios, lets the user create one, and shows one portfolio's
 * account, holdings and orders with an order-entry dialog. Each screen loads its JSON on
 * Dispatchers.IO inside a LaunchedEffect keyed on its inputs plus a counter. Retry buttons and
 * successful actions bump that counter, which cancels and restarts the load. A response counts
 * only when the transport result is ok and its JSON carries "ok": true; anything else shows a
 * retry state. Dialogs stay in composition only while a flag is set, and a busy flag (saving or
 * submitting) disables action buttons and ignores dismissal while a request runs.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Loads the simulated portfolios and shows loading, failure and empty states, the portfolio list
// and the create-portfolio dialog.
@Composable
fun SimScreen(nav: Nav, lang: String, saveVersion: Int) {
    val colors = LocalStockColors.current
    // rows holds one JSONObject per portfolio, read with optString/optInt so missing keys fall
    // back to "" or 0 instead of throwing.
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // usedManual and limit decide whether another portfolio may be created; a null limit means no
    // cap.
    var usedManual by remember { mutableStateOf(0) }
    var limit by remember { mutableStateOf<Int?>(null) }
    var limitHint by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // retry is a LaunchedEffect key; incrementing it from the retry button or after a successful
    // create re-runs the load.
    var retry by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    var showDialog by remember { mutableStateOf(false) }
    // saving is true while the create request is in flight; it disables the new button and the
    // dialog's confirm button and blocks closing the dialog.
    var saving by remember { mutableStateOf(false) }

    // A change in lang, saveVersion or retry cancels any load still running and starts a new one;
    // loading and failed are reset first so an earlier error is not shown as current.
    LaunchedEffect(lang, saveVersion, retry) {
        loading = true
        failed = false
        // Only the network call runs on the IO dispatcher; the state writes below happen after
        // withContext returns, back on the effect's own context.
        val r = withContext(Dispatchers.IO) { fetchSimList(lang) }
        val j = r.json
        // A missing body and an absent or false "ok" both land in the failure branch, which keeps
        // the old rows in state but hidden behind the failure box.
        if (r.ok && j != null && j.optBoolean("ok")) {
            rows = items(j, "portfolios")
            usedManual = j.optInt("used_manual")
            // isNull is true both for an absent key and an explicit JSON null, so either yields
            // null, an uncapped account; optInt alone would turn it into 0 and block creation.
            limit = if (j.isNull("limit")) null else j.optInt("limit")
            limitHint = j.optString("limit_hint") ?: ""
        } else failed = true
        loading = false
    }

    Column(Modifier.fillMaxSize()) {
        when {
            // The order of branches matters: loading wins over failed, and failed wins over an
            // empty list, so a failed fetch never shows the create-first empty state.
            loading -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { LoadingBox(L.get("loading", lang)) }
            failed -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ }
            }
            // With no account yet, the empty state offers the first one.
            rows.isEmpty() -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                StateBox(L.get("empty", lang), L.get("simNew", lang)) { showDialog = true }
            }
            else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // Example: limit = 3 and usedManual = 3 give canNew false, so the button is
                // disabled and the hint appears; limit = null gives true, and the null check
                // short-circuits before limit!! runs.
                val canNew = limit == null || usedManual < limit!!
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    OutlinedButton(onClick = { showDialog = true }, enabled = !saving && canNew,
                        modifier = Modifier.fillMaxWidth()) { Text(L.get("simNew", lang)) }
                }
                // The server's limit_hint text is preferred; an empty one falls back to the
                // localized simLimitHint.
                if (!canNew) Text(limitHint.ifEmpty { L.get("simLimitHint", lang) },
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
                CardBox(Modifier.padding(top = 12.dp)) {
                    // Dividers go only between rows, never before the first.
                    rows.forEachIndexed { i, s ->
                        if (i > 0) ThinDivider()
                        val pnl = numOf(s, "pnl_pct")
                        // Remembering the lambda keyed on nav and the row object keeps the same
                        // click handler across recompositions; the detail page gets the id as a
                        // string and the name for its title fallback.
                        val go = remember(nav, s) { { nav.push(Page.SimDetail(s.optInt("id").toString(), s.optString("name"))) } }
                        Column(Modifier.fillMaxWidth().clickable { go() }.padding(16.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(s.optString("name"), fontSize = 15.sp, fontWeight = FontWeight.Medium,
                                    color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                                // Only kind "formula" gets the star badge; any other value,
                                // including a missing kind, gets the pencil badge.
                                Text(if (s.optString("kind") == "formula") "★" else "✎", fontSize = 11.sp,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.clip(RoundedCornerShape(4.dp))
                                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f))
                                        .padding(horizontal = 5.dp, vertical = 1.dp))
                            }
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.Bottom) {
                                Text(fmtNum(numOf(s, "equity")), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onSurface)
                                Spacer(Modifier.width(10.dp))
                                Text(fmtPct(pnl), fontSize = 13.sp, color = pctColor(pnl, colors),
                                    modifier = Modifier.padding(bottom = 2.dp))
                                Spacer(Modifier.weight(1f))
                                // Cash is formatted with 0 as fmtNum's second argument, while
                                // equity above uses the one-argument form.
                                Text(L.get("positionsCount", lang) + " " + s.optInt("positions")
                                    + "   " + L.get("cash", lang) + " " + fmtNum(numOf(s, "cash"), 0),
                                    fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // The dialog leaves composition when showDialog turns false, so its remembered fields start
    // fresh on the next open.
    if (showDialog) {
        NewPortfolioDialog(lang, saving, onDismiss = { if (!saving) showDialog = false },
            onSubmit = { name, pct, count -> scope.launch {
                saving = true
                val r = withContext(Dispatchers.IO) { createSimRequest(name, pct, count) }
                val jr = r.json
                // saving is cleared before the branches, so an error that only shows a toast
                // leaves the dialog open and usable for another attempt.
                saving = false
                when {
                    jr != null && jr.optBoolean("ok") -> {
                        // Closing and bumping retry reloads the list, so the new portfolio and the
                        // updated usedManual come from the server rather than being inserted
                        // locally.
                        showDialog = false; retry++
                        nav.toast(L.get("simCreated", lang))
                    }
                    // Errors are matched on the server's "error" code; a null body or any other
                    // code falls through to the generic load-failure toast.
                    jr != null && jr.optString("error") == "need_key" ->
                        nav.toast(L.get("simNeedKey", lang))
                    // detail, when present, is the server's own message; when empty the localized
                    // limit hint is shown.
                    jr != null && jr.optString("error") == "limit_reached" ->
                        nav.toast((jr.optString("detail").ifEmpty { L.get("simLimitHint", lang) }))
                    else -> nav.toast(L.get("loadFail", lang))
                }
            } })
    }
}

// State accessors for the simulation screen.
private fun simScreenPositions(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun simScreenCount4(state: MutableState<Int>): Int = state.value

private fun setSimScreenCount5(state: MutableState<Int>, value: Int) { state.value = value }

private fun simScreenOptionalCount7(state: MutableState<Int?>): Int? = state.value

private fun simScreenText10(state: MutableState<String>): String = state.value

private fun simScreenFlag13(state: MutableState<Boolean>): Boolean = state.value

private fun setSimScreenFlag14(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun simScreenFlag16(state: MutableState<Boolean>): Boolean = state.value

private fun setSimScreenFlag17(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun simScreenCount19(state: MutableState<Int>): Int = state.value

private fun setSimScreenCount20(state: MutableState<Int>, value: Int) { state.value = value }

private fun simScreenFlag22(state: MutableState<Boolean>): Boolean = state.value

private fun setSimScreenFlag23(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun simScreenFlag25(state: MutableState<Boolean>): Boolean = state.value

private fun setSimScreenFlag26(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun NewPortfolioDialog(
    lang: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, Double, Int) -> Unit,
) {
    // These three fields hold raw text; conversion to numbers happens only at submit.
    val name = remember { mutableStateOf("") }
    // Capital starts at "100000" and max positions at "5", matching the fallbacks used when the
    // text does not parse.
    val capital = remember { mutableStateOf("100000") }
    val maxPos = remember { mutableStateOf("5") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = !busy && newPortfolioName(name).isNotBlank(),
                onClick = {
                    val nm = newPortfolioName(name).trim()
                    val cap = newPortfolioCapital(capital).toDoubleOrNull() ?: 100000.0
                    val mp = (newPortfolioMaxPos(maxPos).toIntOrNull() ?: 5).coerceIn(1, 20)
                    onSubmit(nm, cap, mp)
                },
            ) { NewPortfolioSubmitLabel(lang) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { NewPortfolioCancelLabel(lang) } },
        title = { Text(L.get("simNew", lang)) },
        text = {
            Column {
                OutlinedTextField(
                    value = newPortfolioName(name),
                    onValueChange = { setPfName(name, it) },
                    label = { NewPortfolioNameLabel(lang) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = newPortfolioCapital(capital),
                    onValueChange = { setPfCash(capital, it.filter { c -> c.isDigit() }) },
                    label = { NewPortfolioCapitalLabel(lang) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = newPortfolioMaxPos(maxPos),
                    onValueChange = { setPfYears(maxPos, it.filter { c -> c.isDigit() }) },
                    label = { NewPortfolioMaxPosLabel(lang) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

@Composable private fun NewPortfolioSubmitLabel(lang: String) = Text(L.get("confirm", lang))
@Composable private fun NewPortfolioCancelLabel(lang: String) = Text(L.get("cancel", lang))
@Composable private fun NewPortfolioNameLabel(lang: String) = Text(L.get("name", lang))
@Composable private fun NewPortfolioCapitalLabel(lang: String) = Text(L.get("capital", lang))
@Composable private fun NewPortfolioMaxPosLabel(lang: String) = Text(L.get("positionsCount", lang))

/**
 * The name accessor feeds both the text field value and the confirm-enabled check.
 */
private fun newPortfolioName(state: MutableState<String>): String = state.value

private fun newPortfolioCapital(state: MutableState<String>): String = state.value

private fun newPortfolioMaxPos(state: MutableState<String>): String = state.value

/** 模拟盘详情：账户概览 + 持仓 + 委托 + 下单 */
@Composable
fun SimDetailScreen(nav: Nav, lang: String, id: String, name: String) {
    val cs = MaterialTheme.colorScheme
    val sc = LocalStockColors.current
    var portfolio by remember { mutableStateOf<JSONObject?>(null) }
    var positions by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The orders, reload, showOrder and submitting states are kept as holder objects as well as
    // delegated vars, because OrderRows and submitSimOrder receive the holders and any write they
    // make is the same state this screen reads.
    val ordersState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var orders by ordersState
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    val reloadState = remember { mutableStateOf(0) }
    // reloadKey is an effect key, so incrementing reloadState, here or inside a helper given the
    // holder, reloads the whole detail.
    var reloadKey by reloadState
    val showOrderState = remember { mutableStateOf(false) }
    var showOrder by showOrderState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val scope = rememberCoroutineScope()

    // id / lang / 重试变化时重新拉取
    LaunchedEffect(id, lang, reloadKey) {
        // The early return leaves portfolio, positions and orders at their previous values, but
        // failed hides them behind the retry box.
        loading = true; failed = false
        val r = withContext(Dispatchers.IO) { loadSim(id, lang) }
        // The safe call plus != true treats a null body the same as "ok": false.
        if (!r.ok || r.json?.optBoolean("ok") != true) {
            failed = true; loading = false; return@LaunchedEffect
        }
        // A successful response without a portfolio object leaves portfolio null, which the render
        // branch also shows as a failure with retry.
        portfolio = r.json?.optJSONObject("portfolio")
        positions = items(r.json, "positions")
        orders = items(r.json, "orders")
        loading = false
    }

    Column(Modifier.fillMaxSize()) {
        when {
            loading -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                LoadingBox(L.get("loading", lang))
            }
            failed || portfolio == null -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reloadKey++ }
            }
            else -> {
                // The unwrap holds only because the previous branch already caught null.
                val p = portfolio!!
                val pnl = numOf(p, "pnl_pct")
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // 账户概览
                    Column(
                        Modifier.fillMaxWidth().background(cs.surface).padding(16.dp)
                    ) {
                        // The server name wins; the name passed in through navigation is shown
                        // only when it is empty.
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
                            KvCell(L.get("positionsCount", lang), p.optInt("positions").toString(), Modifier.weight(1f))
                        }
                    }
                    // 持仓
                    SectionTitle(L.get("holdings", lang))
                    CardBox {
                        // StateBox is called here with a single message and no action.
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
                                    value = fmtNum(numOf(it, "market_value") ?: numOf(it, "cost")),
                                    pct = pl, lang = lang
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
                        OrderRows(lang, ordersState, cs, sc, scope, nav, submittingState, reloadState)
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }

    // The dialog is composed only after a portfolio has loaded, and dropping it from composition
    // resets its fields for the next opening.
    if (showOrder && portfolio != null) {
        OrderDialog(
            lang = lang, visible = showOrder,
            onDismiss = { if (!submitting) showOrder = false },
            onConfirm = { side, code, qty, lmt ->
                scope.launch {
                    // The order goes through submitSimOrder with the screen's submitting,
                    // dialog-visibility and reload holders; the dialog never hides itself on
                    // confirm, so closing and refreshing depend on writes to those holders.
                    submitSimOrder(code, nav, submittingState, id, side, qty, lmt,
                        lang, showOrderState, reloadState)
                }
            })
    }
}

/**
 * Order entry dialog. onConfirm receives (side, code, quantity, price), and side is either "buy"
 * or "sell"; an empty price is 0, a market order.
 */
@Composable
private fun OrderDialog(lang: String, visible: Boolean, onDismiss: () -> Unit, onConfirm: (String, String, Int, Double) -> Unit) {
    // Side is a plain string toggled between "buy" and "sell"; the title and the button highlight
    // both follow it.
    var side by remember { mutableStateOf("buy") }
    var code by remember { mutableStateOf("") }
    var qty by remember { mutableStateOf("100") }
    var price by remember { mutableStateOf("") }
    // On confirm, an unparsable quantity becomes 100 and an empty price becomes 0.0; nothing is
    // sent while the code is blank, and the code is passed on untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(L.get(if (side == "buy") "orderBuy" else "orderSell", lang)) },
        text = {
            Column {
                Row(Modifier.fillMaxWidth()) {
                    // The selected side is bold and tinted with the up color for buy or the down
                    // color for sell; the other button keeps the normal surface text color.
                    OutlinedButton(onClick = { side = "buy" }, modifier = Modifier.weight(1f)) { Text(L.get("orderBuy", lang), fontWeight = if (side == "buy") FontWeight.Bold else FontWeight.Normal, color = if (side == "buy") LocalStockColors.current.up else MaterialTheme.colorScheme.onSurface) }
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = { side = "sell" }, modifier = Modifier.weight(1f)) { Text(L.get("orderSell", lang), fontWeight = if (side == "sell") FontWeight.Bold else FontWeight.Normal, color = if (side == "sell") LocalStockColors.current.down else MaterialTheme.colorScheme.onSurface) }
                }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text(L.get("orderCode", lang)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(10.dp))
                // Quantity keeps digits only, so "1,000" is stored as "1000".
                OutlinedTextField(value = qty, onValueChange = { qty = it.filter { c -> c.isDigit() } }, label = { Text(L.get("orderQty", lang)) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                Spacer(Modifier.height(10.dp))
                // Price keeps digits and dots, so "12.50" stays as typed while letters or a minus
                // sign are dropped.
                OutlinedTextField(value = price, onValueChange = { price = it.filter { c -> c.isDigit() || c == '.' } }, label = { Text(L.get("orderPrice", lang)) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { val q = qty.toIntOrNull() ?: 100; val p = price.toDoubleOrNull() ?: 0.0; if (code.isNotBlank() && p >= 0) onConfirm(side, code, q, p) }) { Text(L.get("orderConfirm", lang)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L.get("back", lang)) } }
    )
}

// State accessors for OrderDialog
internal fun dialogField1(s: MutableState<String>): String = s.value
internal fun dialogField2(s: MutableState<String>): String = s.value
internal fun dialogField3(s: MutableState<String>): String = s.value
internal fun dialogField4(s: MutableState<String>): String = s.value
private fun setDialogField1(s: MutableState<String>, v: String) { s.value = v }
private fun setDialogField2(s: MutableState<String>, v: String) { s.value = v }
private fun setDialogField3(s: MutableState<String>, v: String) { s.value = v }
private fun setDialogField4(s: MutableState<String>, v: String) { s.value = v }

// State setters for SimScreen
private fun setSimList(s: MutableState<List<JSONObject>>, v: List<JSONObject>) { s.value = v }
private fun setSimTxt(s: MutableState<String>, v: String) { s.value = v }
private fun setSimCnt(s: MutableState<Int>, v: Int) { s.value = v }

// State setters for NewPortfolioDialog
private fun setPfName(s: MutableState<String>, v: String) { s.value = v }
/**
 * Stores the capital text after the dialog's digit filter.
 */
private fun setPfCash(s: MutableState<String>, v: String) { s.value = v }
/**
 * Stores the max-positions text after the dialog's digit filter.
 */
private fun setPfYears(s: MutableState<String>, v: String) { s.value = v }

// State setters for SimDetailScreen
private fun setSimDetail(s: MutableState<JSONObject?>, v: JSONObject?) { s.value = v }
private fun setSimOrders(s: MutableState<List<JSONObject>>, v: List<JSONObject>) { s.value = v }
private fun setSimPrices(s: MutableState<List<JSONObject>>, v: List<JSONObject>) { s.value = v }
