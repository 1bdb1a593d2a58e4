/*
 * Thin read and write wrappers around Compose MutableState, small handlers for the formula payment
 * flow, and a composable for a formula the user cannot open yet. The handlers share the order,
 * pending and page states: a click either calls nav.manualPay or launches confirmPayment in the
 * caller's scope, launchPay runs payFormulaCoroutine the same way, and onPayDone clears the order,
 * shows a toast and advances page. The locked screen reads a nested "formula" object from the
 * response, builds a title and body with fallbacks, and draws a header card followed by a CardBox.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each wrapper only reads or assigns .value, so a write through a setter reaches every reader of
 * the same state object.
 */
fun readFormula(state: MutableState<JSONObject>): JSONObject = state.value
private fun readPlan(state: MutableState<String>): String = state.value
fun readFormulaMap(state: MutableState<Map<String, JSONObject>>): Map<String, JSONObject> = state.value
fun readFlag(state: MutableState<Boolean>): Boolean = state.value
fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCount(state: MutableState<Int>): Int = state.value
private fun setCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun readSelected(state: MutableState<JSONObject>): JSONObject = state.value
fun readTitle(state: MutableState<String>): String = state.value
private fun readOpen(state: MutableState<Boolean>): Boolean = state.value
fun setOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readPage(state: MutableState<Int>): Int = state.value
fun setPage(state: MutableState<Int>, value: Int) { state.value = value }
private fun readOrder(state: MutableState<PayOrder?>): PayOrder? = state.value
private fun readItems(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun readIndex(state: MutableState<Int>): Int = state.value
private fun setIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun readSelectedIndex(state: MutableState<Int>): Int = state.value
private fun setSelectedIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun readFilteredItems(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun readDetail(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun readSearchText(state: MutableState<String>): String = state.value
private fun readPending(state: MutableState<Int>): Int = state.value
private fun setPending(state: MutableState<Int>, value: Int) { state.value = value }
private fun readLabel(state: MutableState<String?>): String? = state.value
private fun setText(state: MutableState<String>, value: String) { state.value = value }
private fun setOrder(state: MutableState<PayOrder?>, value: PayOrder?) { state.value = value }

private fun selectText(value: String, searchText: MutableState<String>) {
    setText(searchText, value)
}
private fun launchPay(scope: CoroutineScope, nav: Nav, s: String, order: MutableState<PayOrder?>, brief: FormulaBrief, pending: MutableState<Int>, page: MutableState<Int>) {
                // The coroutine runs in the caller's scope, so this returns at once and the
                // coroutine stops when that scope is cancelled.
                scope.launch {
                    payFormulaCoroutine(nav, s, order, brief, pending, page)
                }
            }
private fun onPayClicked(locked: Boolean, nav: Nav, scope: CoroutineScope, brief: FormulaBrief, order: MutableState<PayOrder?>, pending: MutableState<Int>, page: MutableState<Int>, desc: String) {
                // When locked is true the payment path is skipped entirely and nothing is
                // launched.
                if (locked) {
                    nav.manualPay()
                } else {
                    scope.launch { confirmPayment(brief, nav, order, pending, page, desc) }
                }
            }
private fun onPayDone(nav: Nav, lang: String, order: MutableState<PayOrder?>, page: MutableState<Int>) {
                // The order is cleared before the toast and the page change.
                setOrder(order, null)
                nav.toast(L.get("payDone", lang))
                // The page is read and then written back plus one, so each completed payment moves
                // it by exactly one, for example from 2 to 3.
                setPage(page, readPage(page) + 1)
            }

// Without an access title or body, falls back to the required plan and the response message.
@Composable private fun LockedFormulaScreen(nav: Nav, lang: String, brief: FormulaBrief, formula: JSONObject) {
    val cs = MaterialTheme.colorScheme
    // If the response has no "formula" object, json is null and both the title and the body use
    // their fallbacks.
    val json = formula.optJSONObject("formula")
    // optString gives an empty string for a missing key, and takeIf turns both that empty string
    // and a null into null. A missing access_title therefore produces "<required_plan> ·
    // <memberOnlyTitle text>".
    val title = json?.optString("access_title").takeIf { !it.isNullOrEmpty() }
        ?: "${formula.optString("required_plan")} · ${L.get("memberOnlyTitle", lang)}"
    // An empty access_body falls back to the top-level "message", which can itself be empty.
    val text = json?.optString("access_body").takeIf { !it.isNullOrEmpty() }
        ?: formula.optString("message")
    // Scrolling is applied before padding, so the 16dp inset scrolls together with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // Clip comes before background so the surface colour takes the 18dp rounded shape. The
        // padding comes after, so the 22dp inset sits inside the coloured area.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(cs.surface).padding(22.dp)) {
            Text(brief.name, color = cs.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The spacer is added only with a description, so an empty desc leaves no 8dp gap
            // under the name.
            if (brief.desc.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(brief.desc, color = cs.onSurfaceVariant, fontSize = 13.sp, lineHeight = 20.sp) }
        }
        Spacer(Modifier.height(14.dp))
        CardBox { LockedFormulaCard(cs, title, text, nav, lang) }
        Spacer(Modifier.height(48.dp))
    }
}

/*
 * Renders formula-screen sections from JSON: a row of four S1–S4 percentage cells, a chain block
 * for the A1, B and C sub-objects, and a history-hits table over day windows. Missing keys fall
 * back to a dash or zero. HistS1S4Row hands each value to StatCell, which picks the text and the
 * up or down colour. The history block keeps one remembered flag that switches between eight fixed
 * windows and all ninety days.
 */
@Composable
fun HistS1S4Row(stats: JSONObject, colors: StockColors) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // S1 and S3 use the threshold rule, where 50 or more is up. S2 and S4 use the sign rule.
        // Equal weights give the four cells the same width.
        StatCell("S1", stats.numOf("s1"), thresh = true, colors = colors, modifier = Modifier.weight(1f))
        StatCell("S2", stats.numOf("s2"), thresh = false, colors = colors, modifier = Modifier.weight(1f))
        StatCell("S3", stats.numOf("s3"), thresh = true, colors = colors, modifier = Modifier.weight(1f))
        StatCell("S4", stats.numOf("s4"), thresh = false, colors = colors, modifier = Modifier.weight(1f))
    }
}

/**
 * A null value shows a dash in the neutral colour, so the 0.0 default below only feeds isUp and
 * never reaches the screen.
 */
@Composable
private fun StatCell(
    label: String, n: Double?, thresh: Boolean, colors: StockColors, modifier: Modifier = Modifier,
) {
    val mc = MaterialTheme.colorScheme
    val v = n ?: 0.0
    // With thresh, 50.0 is up and 49.9 is down. Without it, exactly 0.0 is down because the test
    // is strict.
    val isUp = if (thresh) v >= 50.0 else v > 0.0
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(mc.surfaceVariant.copy(alpha = 0.25f))
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = mc.onSurfaceVariant, fontSize = 9.5.sp)
        // A non-threshold 2.34 becomes "+2.3%", and -1.5 becomes "-1.5%" from the format's own
        // sign. A threshold 62.0 becomes "62.0%".
        val text = when {
            n == null -> "—"
            !thresh && n > 0 -> "+${"%.1f".format(n)}%"   // non-threshold values are shown signed
            else -> "${"%.1f".format(n)}%"
        }
        Text(
            text,
            color = when { n == null -> mc.onSurfaceVariant; isUp -> colors.up; else -> colors.down },
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun ChainBlock(chain: JSONObject, lang: String, colors: StockColors) {
    val mc = MaterialTheme.colorScheme
    SectionTitle(L.get("chainTitle", lang)) {
        // Each entry's first element is the key and short label. Only keys whose sub-object exists
        // are added, so the brackets can enclose nothing.
        val links = buildList {
            if (chain.optJSONObject("a1") != null) add("a1" to "A1 序列" to null)
            if (chain.optJSONObject("b") != null) add("b" to "B 平台" to null)
            if (chain.optJSONObject("c") != null) add("c" to "C 逆锋" to null)
        }
        Text("${chain.optInt("active")} / ${chain.optInt("total")}", color = mc.onSurfaceVariant, fontSize = 11.sp)
        Spacer(Modifier.width(8.dp))
        Text("[ ", color = mc.onSurfaceVariant, fontSize = 11.sp)
        for (i in links.indices) {
            if (i > 0) Text("  ", color = mc.onSurfaceVariant, fontSize = 11.sp)
            val (key, short) = links[i].first
            val ok = chain.optJSONObject(key) != null
            Text(short, color = if (ok) mc.primary else mc.onSurfaceVariant, fontSize = 11.sp)
        }
        Text(" ]", color = mc.onSurfaceVariant, fontSize = 11.sp)
    }
    CardBox {
        // Sections appear in the fixed order A1, B, C, each only when its sub-object exists. The
        // separator follows A1 and B but not C.
        val av = chain.optJSONObject("a1"); val bv = chain.optJSONObject("b"); val cv = chain.optJSONObject("c")
        if (av != null) {
            SubHeader("A1 序列（2:1×3 链）")
            // The fallback covers a missing key, and ifEmpty covers a key that holds an empty
            // string, so both show a dash.
            KV("起点日", av.optString("起点日", "—").ifEmpty { "—" })
            KV("2倍日", av.optString("2倍日", "—").ifEmpty { "—" })
            KV("3倍日", av.optString("3倍日", "—").ifEmpty { "—" })
            KV("链时长", "${av.optInt("链时长", 0)}日")  // optInt 缺失→0
            ChainSep(mc)
        }
        if (bv != null) {
            SubHeader("B 平台（15日稳意）")
            // 锯尖 = is15最大回撤 > 3%
            KV("耐压稳意", if (bv.optBoolean("is15耐压稳意", false)) L.get("palatBearish", lang) else L.get("palatNeutral", lang))
            KV("最大浮动", "${bv.optDouble("is15最大浮动", 0.0).pct()}%")
            KV("最大回撤", "${bv.optDouble("is15最大回撤", 0.0).pct()}%")
            // A missing available array becomes an empty one, so S15 and the sawtooth check show
            // their dash values instead of failing.
            val avail = bv.optJSONArray("available") ?: org.json.JSONArray()
            KV("S15", if ("S15" in avail.strings()) "✓" else "—")
            // The sawtooth is judged only when the drawdown key is listed as available. A drawdown
            // of 4.2 gives 有, while exactly 3.0 gives 无 because the comparison is strict.
            val sawDisp = if ("is15最大回撤" in avail.strings()) {
                if (bv.optDouble("is15最大回撤", 0.0) > 3.0) "有" else "无"
            } else "—"
            KV("锯尖", sawDisp); ChainSep(mc)
        }
        if (cv != null) {
            SubHeader("C 逆锋（25日稳意）")
            KV("反向耐压稳意", if (cv.optBoolean("is25反向耐压稳意", false)) L.get("palatReverse", lang) else L.get("palatNormal", lang))
            KV("最大浮动", "${cv.optDouble("is25最大浮动", 0.0).pct()}%")
            KV("最大回撤", "${cv.optDouble("is25最大回撤", 0.0).pct()}%")
            // opt returns the raw value, so only a real Boolean maps to a word. A missing key or
            // any other type, including the string "true", shows a dash.
            KV("直插", when (cv.opt("直插")) { true -> "在"; false -> "无"; else -> "—" })
        }
    }
}

@Composable
private fun HistoryHitsBlock(
    nav: Nav, lang: String, stockCode: String, market: String,
    list: List<JSONObject>, record: JSONObject, formula: String, colors: StockColors,
) {
    // The return comes before remember, so an empty list creates no expanded state and draws
    // neither the title nor the table.
    if (list.isEmpty()) return
    val mc = MaterialTheme.colorScheme
    var expanded by remember { mutableStateOf(false) }
    // expanded: every day from 1 to 90, otherwise a fixed set of windows
    val windows = if (expanded) (1..90).toList() else listOf(1, 3, 5, 10, 20, 30, 60, 90)

    // The count in the title comes from list, while the table is drawn from record.
    SectionTitle(L.get("fHitTitle", lang) + " · ${list.size} " + L.get("histRecords", lang)) {
        Text("↗", color = mc.onSurfaceVariant, fontSize = 12.sp,
            modifier = Modifier.clickable {
                // The arrow opens hist-view with the market and the stock code passed under the
                // key c.
                nav.goto("hist-view", "market" to market, "c" to stockCode)
            })
    }
    CardBox {
        Text("展开", color = mc.primary, fontSize = 11.sp,
            modifier = Modifier.clickable { expanded = !expanded })
        DetailCrossSectionTable(
            record = record,
            tableId = "hit-record-table",
            lang = lang,
            windows = windows,
            labelColumnWidth = 40.dp,
            cellWidth = 62.dp,
        )
    }
}

/** 收益汇总行：按正负着色显示 d10 与 d90 的平均值。 */
@Composable
internal fun HistProfitLine(json: JSONObject?, lang: String, colors: StockColors) {
    // A null object renders nothing, so no empty row takes up space.
    json ?: return
    // Yields null when the key's object is missing or its "avg" is absent or JSON null, so only
    // real numbers get formatted.
    fun avg(j: JSONObject, key: String): Double? =
        j.optJSONObject(key)?.takeIf { it.has("avg") && !it.isNull("avg") }?.optDouble("avg")
    val a = avg(json, "d10"); val b = avg(json, "d90")
    // One existing average is enough to show the line; the missing one appears as a dash.
    if (a == null && b == null) return
    val scheme = MaterialTheme.colorScheme

    val tmpl = L.get("histProfitSum", lang)
    // Each placeholder is three characters long, which is why the slices below resume at ia + 3
    // and ib + 3.
    val ia = tmpl.indexOf("{a}"); val ib = tmpl.indexOf("{b}")
    // 无值时显示短横线，否则带符号的两位小数百分比
    fun fmt(d: Double?): String = if (d == null) "\u2013" else String.format("%+.2f%%", d)
    // Zero counts as a gain and takes colors.up.
    fun tone(d: Double?): Color = if (d == null) scheme.onSurfaceVariant
        else if (d >= 0) colors.up else colors.down
    // If "{a}" is missing, or "{b}" is missing or comes before it, the values are substituted as
    // plain text, without colour or bold.
    val text = if (ia < 0 || ib <= ia) {
        buildAnnotatedString { append(tmpl.replace("{a}", fmt(a)).replace("{b}", fmt(b))) }
    } else buildAnnotatedString {
        append(tmpl.substring(0, ia))
        withStyle(SpanStyle(color = tone(a), fontWeight = FontWeight.Bold)) { append(fmt(a)) }
        // For the template "X{a}Y{b}", ia is 1 and ib is 5, so this slice is "Y".
        append(tmpl.substring(ia + 3, ib))
        withStyle(SpanStyle(color = tone(b), fontWeight = FontWeight.Bold)) { append(fmt(b)) }
        append(tmpl.substring(ib + 3))
    }
    Text(
        text,
        color = scheme.onSurfaceVariant,
        fontSize = 11.sp,
        lineHeight = 15.sp,
        modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 4.dp)
    )
}

/*
 * Renders a table of past stock picks as two blocks side by side: a fixed left block with name,
 * code and pick date, and a horizontally scrolling right block of numeric columns and per-day
 * return cells. Both blocks walk the same rows list and use the same headerHeight and rowHeight,
 * so a left row lines up with its right row only while both keep those heights. Tapping a left row
 * passes market, symbol and name to onRowClick. All labels come from L.get with the given
 * lang.
 */
/**
 * dayNums controls two things: which day headers appear and which keys are read from each row's
 * "rets" object. Every cell width is fixed by colWidth or dayWidth, so the scrollable content is
 * as wide as eight colWidth columns plus one dayWidth per day.
 */
@Composable
internal fun HistTable(
    rows: List<JSONObject>, dayNums: List<Int>,
    compact: Boolean, totalWidth: Dp, dayWidth: Dp, colWidth: Dp,
    headerHeight: Dp, rowHeight: Dp, lang: String, colors: StockColors,
    onRowClick: (String, String, String) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // One remembered scroll state serves the header row and every data row, because all of them
    // sit inside the single scrolling Box, so the columns stay aligned while scrolling and keep
    // their offset across recomposition.
    val hScroll = rememberScrollState()
    // 左侧固定区宽度分配：股票 36% / 代码 28% / 选股日期 取其余。
    val stockWidth = totalWidth * 0.36f
    val codeWidth  = totalWidth * 0.28f
    // The date column takes whatever is left, so the three widths always add up to exactly
    // totalWidth; for 200dp the split is 72dp, 56dp and 72dp.
    val dateWidth  = totalWidth - stockWidth - codeWidth

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // === 左列固定：股票 / 代码 / 选股日期 ===
        val leftWidth = totalWidth
        // This column has a fixed width, and the right Box has weight(1f), so the right Box gets
        // only the width the Row has left after this column.
        Column(Modifier.width(leftWidth)) {
            Row(Modifier.height(headerHeight), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(stockWidth).padding(start = 5.dp, end = 3.dp), Alignment.CenterStart) {
                    Text(L.get("statStock", lang), color = scheme.onSurfaceVariant, fontSize = 9.5.sp, maxLines = 1)
                }
                Box(Modifier.width(codeWidth).padding(horizontal = 3.dp),         Alignment.CenterStart) {
                    Text(L.get("statCode", lang), color = scheme.onSurfaceVariant, fontSize = 9.5.sp, maxLines = 1)
                }
                Box(Modifier.width(dateWidth).padding(start = 3.dp, end = 4.dp),  Alignment.CenterStart) {
                    Text(L.get("statPickDate", lang), color = scheme.onSurfaceVariant, fontSize = 9.5.sp, maxLines = 1)
                }
            }
            // Rows must be emitted in the same order as the right block's loop, or names would sit
            // beside another stock's numbers.
            rows.forEach { row ->
                val market = row.optString("market")
                val symbol = row.optString("symbol")
                // optString gives an empty string for a missing key, so a row without market or
                // symbol still reports a click, with empty values.
                Row(Modifier.height(rowHeight).fillMaxWidth().clickable { onRowClick(market, symbol, strOf(row, "name")) }, verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(stockWidth).padding(start = 5.dp, end = 3.dp), Alignment.CenterStart) {
                        // If the name is empty the code is shown in its place; for example, market
                        // "X" and symbol "123" display as "X123".
                        Text(strOf(row, "name").ifEmpty { "$market$symbol" },
                            color = scheme.onSurface, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Box(Modifier.width(codeWidth).padding(horizontal = 3.dp), Alignment.CenterStart) {
                        Text("$market$symbol",
                            color = scheme.onSurfaceVariant, fontSize = 9.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Box(Modifier.width(dateWidth).padding(start = 3.dp, end = 4.dp), Alignment.CenterStart) {
                        Text(strOf(row, "start_date"),
                            color = scheme.onSurfaceVariant, fontSize = 9.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // === 横向滚动区 ===
        val rightModifier = Modifier.weight(1f).horizontalScroll(hScroll)
        Box(rightModifier, Alignment.TopStart) {
            Column {
                Row(verticalAlignment = Alignment.Top) {
                    // These five headers must keep the same order as the first five HistNumCell
                    // calls in each data row.
                    listOf(
                        L.get("histProfit10", lang),
                        L.get("histProfit90", lang),
                        L.get("histClose", lang),
                        L.get("histOpenPct", lang),
                        L.get("histClosePct", lang),
                    ).forEach { text ->
                        Box(Modifier.width(colWidth).height(headerHeight).padding(horizontal = 2.dp), Alignment.Center) {
                            Text(text, color = scheme.onSurfaceVariant, fontSize = 9.5.sp, textAlign = TextAlign.Center, maxLines = 2)
                        }
                    }
                    dayNums.forEach { n ->
                        Box(Modifier.width(dayWidth).height(headerHeight), Alignment.Center) {
                            // Each day header is the day number followed by the localized short
                            // day label.
                            Text("$n${L.get("statDayShort", lang)}", color = scheme.onSurfaceVariant, fontSize = 9.5.sp)
                        }
                    }
                    // These three trailing headers match the last three HistNumCell calls, which
                    // come after the day cells.
                    listOf(
                        L.get("histPrevTurn", lang),
                        L.get("histTurn", lang),
                        L.get("histCap", lang),
                    ).forEach { text ->
                        Box(Modifier.width(colWidth).height(headerHeight).padding(horizontal = 2.dp), Alignment.Center) {
                            Text(text, color = scheme.onSurfaceVariant, fontSize = 9.5.sp, textAlign = TextAlign.Center, maxLines = 2)
                        }
                    }
                }
                rows.forEach { row ->
                    val rets = row.optJSONObject("rets")
                    Row(verticalAlignment = Alignment.Top) {
                        // The profit and open/close percentage cells pass true and a "%" suffix,
                        // the turnover cells pass only the suffix, and the close price and market
                        // cap cells pass neither.
                        HistNumCell(colWidth, rowHeight, jNum(row, "mfe10"),         colors, true,  "%")
                        HistNumCell(colWidth, rowHeight, jNum(row, "mfe90"),         colors, true,  "%")
                        HistNumCell(colWidth, rowHeight, jNum(row, "close_price"),   colors)
                        HistNumCell(colWidth, rowHeight, jNum(row, "open_pct"),      colors, true,  "%")
                        HistNumCell(colWidth, rowHeight, jNum(row, "close_pct"),     colors, true,  "%")
                        dayNums.forEach { n ->
                            val v = jNum(rets, "$n")
                            // The day cells get an empty trailing lambda, unlike the left block,
                            // whose rows forward clicks to onRowClick.
                            MxValueCell(v, dayWidth, rowHeight, scheme, colors) { }
                        }
                        HistNumCell(colWidth, rowHeight, jNum(row, "prev_turnover"), colors, suffix = "%")
                        HistNumCell(colWidth, rowHeight, jNum(row, "turnover"),      colors, suffix = "%")
                        HistNumCell(colWidth, rowHeight, jNum(row, "market_cap"),    colors)
                    }
                }
            }
        }
    }
}

/*
 * Holds private table helpers: one passes two strings and a name read from a JSON object on to a
 * callback, and one draws a single fixed-size numeric cell with colour and sign handling.
 */
// Forwards the two strings together with the "name" field of the JSON object.
private fun forwardWithName(
    function: (String, String, String) -> Unit,
    first: String,
    second: String,
    json: JSONObject
) {
    function(first, second, strOf(json, "name"))
}

@Composable
private fun HistNumCell(
    width: Dp,
    height: Dp,
    value: Double?,
    colors: StockColors,
    signed: Boolean = false,
    suffix: String = ""
) {
    val colorScheme = MaterialTheme.colorScheme
    // Only signed, non-null values get the pctColor tint from the supplied colors.
    val onSurface = if (signed && value != null) pctColor(value, colors) else colorScheme.onSurface
    val modifier = Modifier
        .width(width)
        .height(height)
        .padding(horizontal = 2.dp)
    // Two decimals are always shown, and signed values carry an explicit sign: 1.234 with suffix
    // "%" becomes "+1.23%" when signed and "1.23%" otherwise. String.format uses the default
    // locale, so the decimal separator may be a comma.
    val text: String = if (value == null) {
        "\u2013"
    } else if (signed) {
        String.format("%+.2f", value) + suffix
    } else {
        String.format("%.2f", value) + suffix
    }
    // A null value shows a dimmer en dash, even when signed.
    val color = if (value == null) colorScheme.onSurfaceVariant else onSurface
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The cell has a fixed width and one line, so long text is cut rather than wrapped.
        Text(
            text = text,
            color = color,
            fontSize = 10.5.sp,
            maxLines = 1
        )
    }
}

/*
 * Shows a full-screen panel for one stock code with a title row, an optional note line and a body
 * that is a loading box, an empty-state box or a scrollable card. Local state holds the records,
 * series, note, loading flag and width choice, and the rest of the file reads and writes it. A
 * launched effect runs the loader whenever the code or language changes. The title row, note and
 * body each recompose from those state reads.
 */
@Composable
fun HistoryHitsFullScreen(nav: Nav, lang: String, code: String, name: String, onClose: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val stockColors = LocalStockColors.current
    // The records, series, note, loading and width states are remembered per composition, so they
    // survive recomposition but are created fresh when this screen leaves and re-enters the tree.
    val records = remember { mutableStateOf(listOf<JSONObject>()) }
    val series = remember { mutableStateOf<JSONObject?>(null) }
    val note = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val useFullWidth = remember { mutableStateOf(false) }
    // Keyed on code and lang, so changing either cancels the running load and starts a new one
    // with the current states.
    LaunchedEffect(code, lang) { historyHitsLoad(loading, code, lang, records, series, note) }
    // The width flag picks the picker list, either every value from 1 to 90 or the eight fixed
    // steps from 1 to 90.
    val pickerOptions = if (historyHitsWide(useFullWidth)) (1..90).toList() else listOf(1, 3, 5, 10, 20, 30, 60, 90)
    Column(
        modifier = Modifier.fillMaxSize().background(colors.background).pointerInput(Unit) {}.padding(start = 12.dp, top = 10.dp, end = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty name falls back to the localized title, so the left slot never renders
            // blank.
            Text((if (name.isEmpty()) L.get("fHitTitle", lang) else name), color = colors.onBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // The 1 to 2.2 weights give this summary about two thirds of the row width left after
            // the close button, which is measured first.
            Text((L.get("fHitTitle", lang) + " · " + historyHitsRecords(records).size + " " + L.get("histRecords", lang) + " · " + L.get("chartZhint", lang)), color = colors.onSurfaceVariant, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(2.2f))
            // Clipping comes before background and clickable, so both the fill and the ripple keep
            // the 18dp rounded shape.
            Box(modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(colors.onSurface.copy(alpha = 0.08f)).clickable { onClose() }.padding(horizontal = 14.dp, vertical = 6.dp)) { Text("✕", color = colors.onBackground, fontSize = 15.sp) }
        }
        Spacer(Modifier.height(8.dp))
        // The note line is shown only when the note is non-empty, so an empty note takes no
        // vertical space.
        if (historyHitsNote(note).isNotEmpty()) Text(historyHitsNote(note), color = colors.onSurfaceVariant, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 2.dp, vertical = 6.dp), lineHeight = 17.sp)
        // Loading is checked before emptiness, so the empty-state box never shows while a load is
        // still running.
        if (historyHitsLoading(loading)) {
            LoadingBox(L.get("loading", lang))
        } else if (historyHitsRecords(records).isEmpty()) {
            StateBox(L.get("noData", lang))
        } else {
            Box(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopStart
            ) {
                CardBox {
                    historyHitsCardContent(lang, stockColors, pickerOptions, onClose, nav, series, records, useFullWidth)
                }
            }
        }
    }
}

/**
 * Each of these helpers returns the state's current value, and calling one during composition
 * subscribes the caller to that state.
 */
private fun historyHitsRecords(x: MutableState<List<JSONObject>>): List<JSONObject> = x.value
private fun historyHitsNote(x: MutableState<String>): String = x.value
private fun historyHitsLoading(x: MutableState<Boolean>): Boolean = x.value
private fun historyHitsWide(x: MutableState<Boolean>): Boolean = x.value

private suspend fun historyHitsLoad(
        loading: MutableState<Boolean>,
        code: String,
        lang: String,
        records: MutableState<List<JSONObject>>,
        series: MutableState<JSONObject?>,
        note: MutableState<String>
) {
    // Each reset assigns a new value, so a second load on the same screen starts from no series,
    // no note and no records.
    loading.value = true
    series.value = null
    note.value = ""
    records.value = emptyList()
    // Fetches the hits, the profit summary (series) and the access notice; loading is cleared
    // last, after the record list is set, so the body switches straight to the state that matches
    // that list.
    loadHistoryHits(loading, code, lang, records, series, note)
}

/**
 * Draws the inside of the card as a padded column with the centered chart hint. The other
 * parameters are passed through from the full-screen caller.
 */
@Composable
private fun historyHitsCardContent(
        lang: String,
        colors: StockColors,
        pickerOptions: List<Int>,
        onClose: () -> Unit,
        nav: Nav? = null,
        series: MutableState<JSONObject?>,
        records: MutableState<List<JSONObject>>,
        useFullWidth: MutableState<Boolean>
) {
    if (nav != null) HistoryHitsContent(lang, colors, pickerOptions, onClose, nav, series, records, useFullWidth)
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
        Text(
                L.get("chartZhint", lang),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                modifier = Modifier.padding(top = 2.dp),
                textAlign = TextAlign.Center
        )
    }
}

/*
 * Turns JSON run records into per-batch return matrices and draws them as one horizontally
 * scrolling grid of stocks against hold lengths. parseMatrix reads each record into an MxBatch of
 * MxRow entries, each with one MxCell per hold. StatMatrixBlock renders, for every batch, a title,
 * a header row of holds, one row per stock and a totals row. Tapping a value cell stores the row,
 * hold and cell in stDetail, and a non-null stDetail shows the detail dialog until it is cleared.
 */
/**
 * Yields null when the object is null, the key is absent or JSON null, or optDouble gives NaN, as
 * it does for a non-numeric value.
 */
private fun jNum(o: JSONObject?, k: String): Double? =
    if (o == null || !o.has(k) || o.isNull(k)) null else o.optDouble(k).let { if (it.isNaN()) null else it }

// Batches without any hold are skipped.
private fun parseMatrix(runs: List<JSONObject>): List<MxBatch> = runs.mapNotNull { o ->
    val holds = o.optJSONArray("holds")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
    if (holds.isEmpty()) return@mapNotNull null
    // Returns and exit prices are keyed by the hold as text, so hold 5 reads "5". Every row gets a
    // cell for each batch hold, even when both values are null.
    val rows = items(o, "rows").map { r ->
        val rets = r.optJSONObject("rets")
        val exits = r.optJSONObject("exits")
        MxRow(r.optString("market"), r.optString("symbol"), strOf(r, "name"), r.optDouble("entry_price", 0.0),
            holds.associateWith { h -> MxCell(jNum(rets, h.toString()), jNum(exits, h.toString())) })
    }
    // Each hold takes the first totals entry with a matching hold; with no match the total is null
    // and is drawn as a dash.
    val totals = holds.associateWith { h ->
        items(o, "totals").firstOrNull { it.optInt("hold") == h }?.let { jNum(it, "ret_pct") }
    }
    val dropped = o.optJSONArray("dropped")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
    // A missing version falls back to 1 and a missing capital to 0.0.
    MxBatch(o.optInt("run_id"), strOf(o, "label"), o.optInt("version", 1), strOf(o, "start"), strOf(o, "end"),
        strOf(o, "entry_date"), o.optDouble("capital", 0.0), holds, dropped, totals, rows)
}

@Composable
private fun StatMatrixBlock(nav: Nav, lang: String, runs: List<JSONObject>, col: StockColors) {
    val p = MaterialTheme.colorScheme
    // Parsing is cached and reruns only when runs or lang change.
    val batches = remember(runs, lang) { parseMatrix(runs) }
    if (batches.isEmpty()) return

    // 所有批次的買法（依 holds 升冪、去重）
    val holdsSorted = batches.flatMap { it.holds }.distinct().sorted()
    if (holdsSorted.isEmpty()) return
    val cLab = 82.dp; val cNum = 62.dp; val cRt = 76.dp
    // 82 + 62 + 76 = 220dp of label columns. Header and totals rows indent by this width so their
    // hold columns line up with the value cells.
    val gridW = cLab + cNum + cRt
    val cHold = 60.dp

    val titleH = 24.dp; val cellH = 38.dp; val rowH = 28.dp
    val hScroll = rememberScrollState()
    // 點數值格開的詳情：(那列, 該買法, 該格)
    var stDetail by remember { mutableStateOf<Triple<MxRow, Int, MxCell>?>(null) }

    SectionTitle(L.get("statTitle", lang) + " · " + batches.size + " " + L.get("statTimes", lang))
    CardBox {
        // One scroll state wraps every batch, so all grids scroll sideways together.
        Column(Modifier.horizontalScroll(hScroll)) {
            batches.forEach { b ->
                Text("${b.label} · ${b.start} ~ ${b.end}", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    color = p.onSurfaceVariant, maxLines = 1,
                    modifier = Modifier.width(gridW + cHold * holdsSorted.size).height(titleH))
                Row(Modifier.height(rowH), verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.width(gridW))
                    holdsSorted.forEach { h ->
                        Box(Modifier.width(cHold), contentAlignment = Alignment.Center) {
                            Text("$h", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = p.onSurfaceVariant)
                        }
                    }
                }
                b.rows.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(r.symbol, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = p.primary,
                            maxLines = 1,
                            modifier = Modifier.width(cLab).clickable { nav.push(Page.Stock(r.market, r.symbol, r.name)) })
                        Text("%.2f".format(r.entry), fontSize = 12.sp, color = p.onSurface, maxLines = 1,
                            modifier = Modifier.width(cNum))
                        Text(r.name, fontSize = 12.sp, color = p.onSurfaceVariant, maxLines = 1,
                            modifier = Modifier.width(cRt))
                        holdsSorted.forEach { h ->
                            val cell = r.cells[h]
                            if (cell == null) {
                                // A blank of the same size as a value cell keeps later columns
                                // aligned when this row has no cell for the hold.
                                Spacer(Modifier.width(cHold).height(cellH))
                            } else {
                                // The lambda captures this row, hold and cell. Setting stDetail
                                // recomposes the block and opens the dialog.
                                MxValueCell(cell.ret, cHold, cellH, p, col) { stDetail = Triple(r, h, cell) }
                            }
                        }
                    }
                }
                Row(Modifier.height(rowH), verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.width(gridW))
                    holdsSorted.forEach { h ->
                        val total = b.totals[h]
                        Box(Modifier.width(cHold), contentAlignment = Alignment.Center) {
                            // Totals are signed to two places, e.g. 3.456 shows as "+3.46%".
                            Text(if (total == null) "—" else "%+.2f%%".format(total), fontSize = 12.sp,
                                fontWeight = FontWeight.Bold, color = pctColor(total, col))
                        }
                    }
                }
            }
        }
    }

    // 點數值格 → 詳情對話框
    stDetail?.let { (r, hold, cell) ->
        AlertDialog(onDismissRequest = { stDetail = null },
            confirmButton = { TextButton(onClick = {
                nav.push(Page.Stock(r.market, r.symbol, r.name))
                stDetail = null
            }) { Text(L.get("open", lang)) } },
            dismissButton = { TextButton(onClick = { stDetail = null }) { Text(L.get("close", lang)) } },
            title = { Text("${r.symbol} ${r.name} · ${L.get("statHold", lang)} $hold", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${L.get("statEntry", lang)}：${"%.2f".format(r.entry)}", fontSize = 12.sp,
                        color = p.onSurfaceVariant)
                    // The dialog shows the cell's return, or a dash when null. Its confirm button
                    // opens the stock and clears stDetail, so the dialog closes.
                    Text("${L.get("statCombo", lang)}：${cell.ret?.let { "%+.2f%%".format(it) } ?: "—"}",
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = pctColor(cell.ret, col))
                    // The exit price comes from the row's exits entry for this hold.
                    Text("${L.get("statClosed", lang)}：${cell.exit?.let { "%.2f".format(it) } ?: "—"}",
                        fontSize = 12.sp, color = p.onSurface)
                }
            })
    }
}

@Composable
private fun MxValueCell(ret: Double?, w: Dp, h: Dp, p: ColorScheme, col: StockColors,
                        onClick: () -> Unit) {
    val tc = pctColor(ret, col)
    // background strength grows with |ret|, capped at 20%
    val alpha = if (ret == null) 0f else (min(1.0, abs(ret) / 20.0) * 0.5).toFloat()
    // A cell with a null return cannot be clicked, so its exit price is never shown in the dialog.
    Box(Modifier.width(w).height(h).background(tc.copy(alpha = alpha))
        .clickable(enabled = ret != null) { onClick() },
        contentAlignment = Alignment.Center) {
        Text(if (ret == null) "—" else "%+.2f%%".format(ret), color = tc, fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold)
    }
}

/*
 * Draws the buy section of a formula screen and the performance rows, reading every figure from
 * org.json objects. BuyBlock is a titled card: a wider left column with slab figures and targets,
 * a right column with the buy-point callout, then the user's position row. BuyBlock itself holds
 * no state and forwards its callbacks to those children. PerfRow turns the fields n, win_rate, avg
 * and max_dd into percentage text and colours.
 */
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

/*
 * Each private function assigns its argument straight to the given MutableState's value, so any
 * composable reading that state recomposes on the change. Nothing is checked or merged first, and
 * the same list or object reference is stored as passed.
 */
// Small helpers that write a value into a Compose state holder.

private fun setFormulaScreen20(formulaText: MutableState<String>, v: String) { formulaText.value = v }
private fun setFormulaScreen29(focusOrder: MutableState<PayOrder?>, v: PayOrder?) { focusOrder.value = v }
/**
 * Passing null stores null rather than an empty list, so readers of this state must handle both.
 */
private fun setFormulaScreen32(adLinks: MutableState<List<JSONObject>?>, v: List<JSONObject>?) { adLinks.value = v }
private fun setFormulaScreen41(gridItems: MutableState<List<JSONObject?>>, v: List<JSONObject?>) { gridItems.value = v }
private fun setFormulaScreen44(selectedAd: MutableState<JSONObject?>, v: JSONObject?) { selectedAd.value = v }
private fun setFormulaScreen47(statusLine: MutableState<String>, v: String) { statusLine.value = v }
private fun setFormulaScreen60(statusLine: MutableState<String>, v: String) { statusLine.value = v }
private fun setHistoryHitsFullScreen146(adLinks: MutableState<List<JSONObject>?>, v: List<JSONObject>?) { adLinks.value = v }
/**
 * Unlike the PayOrder setter above, this focusOrder holds a raw JSONObject.
 */
private fun setHistoryHitsFullScreen149(focusOrder: MutableState<JSONObject?>, v: JSONObject?) { focusOrder.value = v }
private fun setHistoryHitsFullScreen152(statusLine: MutableState<String>, v: String) { statusLine.value = v }
/**
 * Row, Int and cell are stored together as one Triple, so a selection is replaced whole and
 * readers never see part of an update.
 */
private fun setStatMatrixBlock184(statSelected: MutableState<Triple<MxRow, Int, MxCell>?>, v: Triple<MxRow, Int, MxCell>?) { statSelected.value = v }

/**
 * Cash checkout of the spec named by desc: while it runs pending counts one more request; the
 * order goes to PayHost through order, a refusal to a toast.
 */
private suspend fun confirmPayment(brief: FormulaBrief, nav: Nav, order: MutableState<PayOrder?>, pending: MutableState<Int>, page: MutableState<Int>, desc: String) {
    setPending(pending, readPending(pending) + 1)
    val r = withContext(Dispatchers.IO) { checkoutFormula(brief, mutableStateOf(desc)) }
    setPending(pending, readPending(pending) - 1)
    val j = r.json
    if (r.ok && j?.optBoolean("ok") == true) setOrder(order, payOrderOf(j, brief.name, "¥%.2f".format(j.optDouble("amount", 0.0))))
    else nav.toast(j?.optString("message").orEmpty().ifEmpty { L.get("loadFail", Api.lang) })
}

/** The one-time cash purchase. */
private suspend fun payFormulaCoroutine(nav: Nav, s: String, order: MutableState<PayOrder?>, brief: FormulaBrief, pending: MutableState<Int>, page: MutableState<Int>) =
    confirmPayment(brief, nav, order, pending, page, "once")

/** Opens the formula (the action its card runs). */
internal fun runFormulaAction(scope: CoroutineScope, nav: Nav, s: String, state: MutableState<String>, brief: FormulaBrief,
    state1: MutableState<String?>, state2: MutableState<String?>) = nav.push(Page.Formula(brief))

/** A tracked day of a formula. */
class Day

/** A formula's content: its page. */
@Composable
internal fun runFormulaContent(nav: Nav, s: String, s1: String, s2: String, list: List<Day>, obj: JSONObject, s3: String, colors: StockColors, i: Int) =
    FormulaScreen(nav, s, briefFromMine(obj, s))

@Composable private fun SubHeader(text: String) =
    Text(text, Modifier.padding(start = 16.dp, top = 10.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

@Composable private fun KV(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
    }
}

@Composable private fun ChainSep(cs: ColorScheme) = Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(cs.outlineVariant))

private fun Double.pct(): String = "%.2f".format(this)

private fun org.json.JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

/**
 * The formula page (Page.Formula): the summary and stats, or the locked card; win rates by hold,
 * S1–S4, performance, the signal statistics and chain; the buy block (points → subscribe, cash →
 * checkout → PayHost); past hits with their profit line (↗ opens them full screen); the backtest
 * matrix. A purchase bumps tick, which reloads everything.
 */
@Composable
fun FormulaScreen(nav: Nav, lang: String, brief: FormulaBrief) {
    val cs = MaterialTheme.colorScheme
    val sc = LocalStockColors.current
    val manualPay = LocalAppConf.current.manualPay
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val tradeState = remember { mutableStateOf("") }
    val buy = remember { mutableStateOf<JSONObject?>(null) }
    val spec = remember { mutableStateOf("month") }
    val busy = remember { mutableStateOf(false) }
    val tick = remember { mutableStateOf(0) }
    val order = remember { mutableStateOf<PayOrder?>(null) }
    val pending = remember { mutableStateOf(0) }
    val hits = remember { mutableStateOf(listOf<JSONObject>()) }
    val profit = remember { mutableStateOf<JSONObject?>(null) }
    val notice = remember { mutableStateOf("") }
    val runs = remember { mutableStateOf(listOf<JSONObject>()) }
    val showAll = remember { mutableStateOf(false) }
    LaunchedEffect(brief.code, lang, tick.value) {
        loadFormulaDetail(brief, lang, loading, detail, tradeState)
        if (Api.loggedIn) loadBuyQuote(brief, lang, buy)
        loadHistory(brief, lang, hits, profit, notice)
        loadStatRuns(brief, runs)
    }
    val d = detail.value
    when {
        d == null && loading.value -> LoadingBox(L.get("loading", lang))
        d == null -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { tick.value++ }
        d.optBoolean("locked") -> LockedFormulaScreen(nav, lang, brief, d)
        else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            if (brief.desc.isNotEmpty()) Text(brief.desc, Modifier.padding(16.dp, 12.dp), color = cs.onSurfaceVariant, fontSize = 13.sp)
            CardBox { FormulaStatsRows(lang, brief, sc, detail) }
            d.optJSONObject("hist_stats")?.let { hs ->
                SectionTitle("S1–S4") { FormulaScreenComputedAt(hs, cs)() }
                CardBox { FormulaScreenHistOwnerNote(hs, sc, hs.optBoolean("public"), d.optBoolean("is_owner"), lang, cs)(this) }
            }
            SectionTitle(L.get("winRate", lang))
            CardBox { FormulaScreenHoldsContent(d.items("holds"), lang, cs, sc)(this) }
            d.optJSONObject("perf")?.let { CardBox(Modifier.padding(top = 12.dp)) { PerfRow(L.get("statHold", lang) + " 5 " + L.get("daysLabel", lang), it, lang, sc) } }
            d.optJSONObject("stats")?.let { st ->
                SectionTitle(L.get("statTitle", lang)) { ChainBlockDaysLabel(st, lang, cs)() }
                CardBox { ChainBlockRows(st, sc, lang, cs)(this) }
            }
            d.optJSONObject("chain")?.let { ChainBlock(it, lang, sc) }
            SectionTitle(L.get("buyTitle", lang))
            CardBox {
                with(BuyBlockContent(d, lang, buy.value, spec.value, cs, { nav.push(Page.Login) }, sc, { spec.value = it },
                    busy.value || pending.value > 0, { scope.launch { buyFormula(nav, lang, busy, brief, spec, tick) } },
                    { onPayClicked(manualPay, nav, scope, brief, order, pending, tick, spec.value) })) { Content() }
            }
            if (hits.value.isNotEmpty()) {
                SectionTitle(L.get("fHitTitle", lang) + " · ${hits.value.size} " + L.get("histRecords", lang)) {
                    Text("↗", color = cs.primary, fontSize = 14.sp, modifier = Modifier.clickable { nav.openHistory(brief.code, brief.name) }.padding(horizontal = 8.dp))
                }
                CardBox { HistoryHitsContent(lang, sc, listOf(1, 3, 5, 10, 20, 30, 60, 90), {}, nav, profit, hits, showAll) }
            }
            if (notice.value.isNotEmpty()) Text(notice.value, Modifier.padding(16.dp, 6.dp), color = cs.onSurfaceVariant, fontSize = 11.sp)
            StatMatrixBlock(nav, lang, runs.value, sc)
            Spacer(Modifier.height(28.dp))
        }
    }
    order.value?.let { PayHost(lang, it, { setOrder(order, null) }) { onPayDone(nav, lang, order, tick) } }
}
