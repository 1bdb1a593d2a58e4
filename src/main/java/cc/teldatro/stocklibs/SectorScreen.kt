/*
 * Shows one sector's quote header, its candle chart and its member stocks. One request loads the
 * sector, stats and members, and it reruns when the code or language changes or when retry is
 * tapped. Candles are fetched separately for each chart period and cached in a map, so switching
 * back to a period already seen does not fetch again. The view is a loading box, a failure box
 * with retry, or the full content, and tapping a member pushes a stock page onto nav.
 */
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 板块详情：行情头 + K线 + 成员个股（点击进个股详情）。 */
@Composable
fun SectorScreen(nav: Nav, lang: String, code: String, nameHint: String) {
    val cs = MaterialTheme.colorScheme
    val colors = LocalStockColors.current
    var sector by remember { mutableStateOf<JSONObject?>(null) }
    var stats by remember { mutableStateOf<JSONObject?>(null) }
    var members by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Only this state is keyed by code, so moving to another sector drops every cached period and
    // refetches from scratch.
    var bars by remember(code) { mutableStateOf<Map<String, List<Candle>>>(emptyMap()) }
    var period by remember { mutableStateOf("day") }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Nothing reads this counter except the first effect's keys, so incrementing it just forces
    // that load to run again.
    var retry by remember { mutableStateOf(0) }

    // The old sector is not cleared before reloading, so a language change keeps the previous
    // content on screen until the new response replaces it.
    LaunchedEffect(code, lang, retry) {
        loading = true; failed = false
        val res = withContext(Dispatchers.IO) { Api.get("/api/sector?code=$code&lang=$lang") }
        sector = res.json?.optJSONObject("sector")
        stats = res.json?.optJSONObject("stats")
        members = res.json.items("members")
        // Failure is judged only by the missing "sector" object, whether or not stats or members
        // arrived.
        failed = sector == null
        loading = false
    }
    // Keyed on code and period but not lang or retry, so a retry or language change never
    // refetches candles.
    LaunchedEffect(code, period) {
        // Any stored entry, even an empty list, counts as cached, and that period is not requested
        // again for this code.
        if (period in bars) return@LaunchedEffect
        val l = withContext(Dispatchers.IO) {
            parseCandles(Api.get("/api/sectors/bars?code=$code&period=$period&limit=120").json?.optJSONArray("bars"))
        }
        // A new map is assigned rather than mutating the old one, so the state change triggers
        // recomposition: with "day" cached, choosing "week" yields a map holding both.
        bars = bars + (period to l)
    }

    Column(Modifier.fillMaxSize()) {
        when {
            // This shows only while no sector is held, so the first load shows it but a reload
            // over existing data does not.
            loading && sector == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                LoadingBox(L.get("loading", lang))
            }
            sector == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Tapping retry bumps the counter that keys the main load effect.
                StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ }
            }
            else -> {
                // The earlier branches have already handled null, so the assertion cannot fail
                // here.
                val s = sector!!
                val pct = numOf(s, "pct")
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    Column(Modifier.fillMaxWidth().background(cs.surface).padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // An empty name falls back to the hint the caller passed in.
                            Text(s.optString("name").ifEmpty { nameHint }, color = cs.onSurface,
                                fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                            Spacer(Modifier.width(8.dp))
                            Text(s.optString("code"), color = cs.onSurfaceVariant, fontSize = 11.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(fmtPct(pct), color = pctColor(pct, colors), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            KvCell(L.get("memberCount", lang), s.optInt("member_count").toString(), Modifier.weight(1f))
                            KvCell(L.get("amount", lang), fmtBig(numOf(s, "amount"), lang), Modifier.weight(1f))
                            KvCell(L.get("lastDate", lang), s.optString("last_date").ifEmpty { "—" }, Modifier.weight(1f))
                        }
                        // This second row appears only when the response carried a stats object.
                        stats?.let { st ->
                            Spacer(Modifier.height(6.dp))
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                KvCell(L.get("upCount", lang), st.optInt("up").toString(), Modifier.weight(1f), colors.up)
                                KvCell(L.get("downCount", lang), st.optInt("down").toString(), Modifier.weight(1f), colors.down)
                                KvCell(L.get("avgPct", lang), fmtPct(numOf(st, "avg_pct")), Modifier.weight(1f))
                            }
                        }
                    }
                    SegBar(listOf("day" to L.get("dayK", lang), "week" to L.get("weekK", lang), "month" to L.get("monthK", lang)),
                        period, { period = it })
                    // Until the selected period's fetch finishes, the map has no entry for it and
                    // the chart receives null.
                    StockChart(bars[period], lang = lang)
                    if (members.isNotEmpty()) {
                        SectionTitle(L.get("members", lang))
                        CardBox {
                            // A divider is drawn before every row except the first, so it only
                            // ever separates two rows.
                            members.forEachIndexed { i, m ->
                                if (i > 0) ThinDivider()
                                // The shown code joins market and symbol, so market "sh" with
                                // symbol "600000" reads "sh600000", while the click passes them as
                                // separate values.
                                QuoteRow(
                                    m.optString("name"), m.optString("market") + m.optString("symbol"),
                                    fmtNum(numOf(m, "close")), numOf(m, "pct"), lang,
                                    primaryTag = if (m.optInt("margin") == 1) "R" else null,
                                    onClick = { nav.push(Page.Stock(m.optString("market"), m.optString("symbol"), m.optString("name"))) },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(28.dp))
                }
            }
        }
    }
}
