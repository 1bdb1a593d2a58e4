/*
 * Shows one stock full-screen: a header with name, code, price and change, a period bar, an
 * intraday or K-line chart, and a depth and profile pane, stacked in portrait and side by side in
 * landscape. FullChartScreen owns all the state: it loads the quote and minute data on the IO
 * dispatcher, fetches candles per period on demand into a cache, loads formula buy marks for the
 * day period, and listens for live quotes that override the loaded quote field by field. TimeChart
 * and KlineChart both wrap StockChart in ZoomChart, which holds the zoom, pan and crosshair state.
 * FsDepthRow and FsKv draw the order-book and key/value rows.
 */
package cc.teldatro.stocklibs

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 全屏图:K 线/分时 + 盘口/资料;竖屏上下、横屏左右。 */
@Composable
fun FullChartScreen(
    lang: String, market: String, symbol: String, nameHint: String,
    onClose: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val sc = LocalStockColors.current
    // Lower-cased market plus symbol, e.g. "XX" + "123" gives "xx123". It keys the effects and the
    // bars cache, and forms the live-quote topic.
    val code = (market + symbol).lowercase()

    var quote by remember { mutableStateOf<JSONObject?>(null) }
    var minute by remember { mutableStateOf<JSONObject?>(null) }
    // The cache maps a period key such as "day" to its candles. Keying remember on code empties it
    // whenever the stock changes.
    var bars by remember(code) { mutableStateOf(emptyMap<String, List<Candle>>()) }
    var barsLoading by remember { mutableStateOf(false) }
    var barsFailed by remember { mutableStateOf(false) }
    // This counter only restarts the candle effect; the retry text increments it.
    var barsReload by remember { mutableStateOf(0) }
    var formulaMarks by remember { mutableStateOf(listOf<FormulaMark>()) }
    var period by remember { mutableStateOf("minute") }
    var loading by remember { mutableStateOf(true) }
    // Keyed on code so a previous stock's live quote never outlives the switch.
    var liveQuote by remember(code) { mutableStateOf<JSONObject?>(null) }

    // 切周期时重置为 1 / 0。
    var fade by remember { mutableStateOf(1f) }
    var slide by remember { mutableStateOf(0f) }
    var crossPx by remember { mutableStateOf<Offset?>(null) }    // 十字线交点

    // 首挂:行情 + 分时。
    LaunchedEffect(code) {
        // quote and minute are not keyed on code, so the last stock's data stays on screen until
        // this load finishes.
        loading = true
        val r = withContext(Dispatchers.IO) { loadFullChartQuotes(code) }
        // Each half of the pair is kept only when its request reports ok; a failed request sets
        // that value back to null.
        quote = if (r.first.ok) r.first.json else null
        minute = if (r.second.ok) r.second.json else null
        loading = false
    }

    // 切周期时按需拉取 K 线,已缓存则跳过。
    LaunchedEffect(code, period, barsReload) {
        // The minute tab draws from minute, and a cached period is not fetched again. After a
        // failure the entry is still empty, so a retry does fetch.
        if (period == "minute") return@LaunchedEffect
        if (!bars[period].isNullOrEmpty()) return@LaunchedEffect
        barsLoading = true
        barsFailed = false
        val list = withContext(Dispatchers.IO) { loadFullChartBars(code, mutableStateOf(period)) }
        // An empty list counts as a failure and brings up the retry text. Adding the entry builds
        // a new map, so the state change is seen.
        if (list.isNotEmpty()) { bars = bars + (period to list); barsFailed = false }
        else barsFailed = true
        barsLoading = false
    }

    // 公式买点:仅日 K,只保留 type 为 B 的标记。
    LaunchedEffect(period, market, symbol, lang) {
        // Leaving the day tab clears the marks. A failed request also yields an empty list rather
        // than keeping stale marks.
        if (period != "day") { formulaMarks = emptyList(); return@LaunchedEffect }
        val res = withContext(Dispatchers.IO) { loadFormulaMarks(market, symbol, lang) }
        formulaMarks = if (res.ok) parseFormulaMarks(res.json).filter { it.type == "B" } else emptyList()
    }

    // 订阅本股实时行情:k=q 时更新表头。
    DisposableEffect(code) {
        // Rt.on returns an unsubscribe function, which onDispose calls, so a code change drops the
        // old topic before the new one is joined. Messages whose k is not "q" are ignored.
        val off = Rt.on("room:quote:$code") { d ->
            if (d.optString("k") == "q") liveQuote = d
        }
        onDispose { off() }
    }

    val shownQuote = liveQuote ?: quote
    // Each figure uses the live value when that message carries the field, and otherwise falls
    // back to the loaded quote, which may be null.
    val pct = (liveQuote?.numOf("pct") ?: quote.numOf("pct"))
    val last = (liveQuote?.numOf("last") ?: quote.numOf("last"))
    val chg = (liveQuote?.numOf("change") ?: quote.numOf("change"))
    // A missing or empty name falls back to nameHint.
    val name = quote?.optString("name").orEmpty().ifEmpty { nameHint }

    // The tab keys are the period strings that the effects, the bars map and the chart switch
    // compare against.
    val tabs = listOf(
        "minute" to L.get("intraday", lang),
        "day" to L.get("dayK", lang),
        "week" to L.get("weekK", lang),
        "month" to L.get("monthK", lang),
    )

    val chart: @Composable (Modifier) -> Unit = { modifier ->
        if (period == "minute") {
            TimeChart(minute, minute?.jArrOrNull("t") ?: quote?.jArrOrNull("t"), market, symbol, name, shownQuote, lang, cs,
                fade = fade, slide = slide, crosshair = crossPx, modifier = modifier)
        } else {
            KlineChart(bars[period], period, formulaMarks, lang, cs,
                fade = fade, slide = slide, crosshair = crossPx, modifier = modifier)
        }
        if (loading && quote == null && period != "minute") {
            Text(L.get("loading", lang), color = cs.onSurfaceVariant, fontSize = 12.sp,
                modifier = Modifier.fillMaxSize().wrapContentSize())
        } else if (period != "minute" && barsLoading) {
            Text(L.get("loading", lang), color = cs.onSurfaceVariant, fontSize = 12.sp,
                modifier = Modifier.fillMaxSize().wrapContentSize())
        } else if (period != "minute" && barsFailed) {
            // Tapping retry bumps barsReload, which reruns the candle effect for the current
            // period.
            Text(L.get("retry", lang), color = cs.primary, fontSize = 12.sp,
                modifier = Modifier.fillMaxSize().wrapContentSize().clickable { barsReload++ })
        }
    }

    val side: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier
            .verticalScroll(rememberScrollState())
            .padding(start = 4.dp, end = 12.dp, top = 6.dp, bottom = 8.dp)) {
            val asks = shownQuote?.optJSONArray("asks")
            val bids = shownQuote?.optJSONArray("bids")
            // 卖盘倒序在上,买盘在下。
            for (i in (asks?.length() ?: 0) - 1 downTo 0) {
                FsDepthRow(asks?.optJSONObject(i), L.get("ask", lang), sc.up, L.get("lot", lang))
            }
            ThinDivider()
            for (i in 0 until (bids?.length() ?: 0)) {
                FsDepthRow(bids?.optJSONObject(i), L.get("bid", lang), sc.down, L.get("lot", lang))
            }
            val sector = shownQuote?.optString("sector").orEmpty()
            val industry = shownQuote?.optString("industry").orEmpty()
            if (sector.isNotEmpty() || industry.isNotEmpty()) {
                Row(Modifier.fillMaxWidth()) {
                    FsKv(L.get("sector", lang), sector, Modifier.weight(0.5f))
                    FsKv(L.get("industry", lang), industry, Modifier.weight(0.5f))
                }
            }
        }
    }

    // The overlay is opaque and takes every touch its own controls don't, so the page under it stays hidden.
    Column(Modifier.fillMaxSize().background(cs.background).pointerInput(Unit) {}) {
        // 顶栏:名称 / 代码 / 关闭;价格 / 涨跌。
        Column(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 2.dp),
        ) {
            // 上行:左名 + 代码 / 右关闭
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Name, price and change are all coloured by the sign of pct through pctColor.
                Text(name, color = pctColor(pct, sc), fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(7.dp))
                Text(market.uppercase() + symbol, color = sc.brand, fontSize = 10.5.sp, maxLines = 1)
                Spacer(Modifier.weight(1f))
                Text("\u2715", color = cs.onSurfaceVariant, fontSize = 20.sp,
                    modifier = Modifier.clickable { onClose() }.padding(horizontal = 12.dp, vertical = 2.dp))
            }
            // 下行:左大字价,右「涨跌额 涨跌幅 / 实时标」
            Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.Bottom) {
                Text(fmtNum(last), color = pctColor(pct, sc), fontSize = 23.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1)
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    Text("${fmtSigned(chg)}  ${fmtPct(pct)}", color = pctColor(pct, sc), fontSize = 12.sp,
                        textAlign = TextAlign.End, maxLines = 1)
                    // The tag appears once the first live "q" message has arrived.
                    if (liveQuote != null) {
                        Text(L.get("liveTag", lang), color = cs.primary, fontSize = 10.sp)
                    }
                }
            }
        }

        // Changing period restarts the candle and formula-mark effects, because both are keyed on
        // it.
        SegBar(tabs, period, { period = it; fade = 1f; slide = 0f }) {
            segIndicator(cs, fade, slide)
        }

        // 主体:竖屏上图下盘口;横屏左图右盘口。
        val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
        if (portrait) {
            Box(Modifier.fillMaxWidth().weight(1.1f), contentAlignment = Alignment.TopStart) {
                chart(Modifier.fillMaxSize())
            }
            ThinDivider()
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // The pane gets shownQuote, so live depth replaces the loaded depth as soon as it
                // arrives.
                FullChartSide(shownQuote, lang, cs, sc)(Modifier.fillMaxSize())
            }
        } else {
            Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    chart(Modifier.fillMaxSize())
                }
                Box(Modifier.width(1.dp).fillMaxHeight().background(cs.outlineVariant))
                Box(Modifier.weight(0.46f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    FullChartSide(shownQuote, lang, cs, sc)(Modifier.fillMaxSize())
                }
            }
        }

        // This strip shows at the bottom only while the first load is running and no quote exists
        // yet.
        if (loading && quote == null) {
            Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
                Text(L.get("loading", lang), color = cs.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun FsKv(k: String, v: String, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    // The key is drawn in the muted colour above the value. Each is cut to one line.
    Column(modifier.padding(horizontal = 0.dp, vertical = 3.dp)) {
        Text(k, color = cs.onSurfaceVariant, fontSize = 10.sp, maxLines = 1)
        Text(v, color = cs.onSurface, fontSize = 12.sp, maxLines = 1)
    }
}

// ── 盘口档位行(买/卖同构)──
@Composable
internal fun FsDepthRow(row: JSONObject?, label: String, textColor: Color, unit: String) {
    // Null rows draw nothing, so a short asks or bids array simply yields fewer rows.
    if (row == null) return
    val cs = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // A missing level reads as 0 through optInt.
        Text(label + row.optInt("level"), color = cs.onSurfaceVariant, fontSize = 11.sp)
        Spacer(Modifier.weight(1f))
        Text(fmtNum(row.numOf("price")), color = textColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(10.dp))
        // Volume is divided by 100 with truncation, e.g. 1,234,567 becomes 12,345, grouped in the
        // default locale's style. A missing volume shows 0.
        Text(String.format("%,d", (row.numOf("volume") ?: 0.0).toLong() / 100), color = cs.onSurfaceVariant, fontSize = 11.sp)
    }
}

/**
 * The full-screen chart body with pinch zoom (1-8x), pan and crosshair (ChartPointerGestures);
 * the zoom label above it resets both.
 */
@Composable
private fun ZoomChart(total: Int, fade: Float, slide: Float, modifier: Modifier, chart: @Composable (Float, Float, Offset?, Modifier) -> Unit) {
    // Keyed on total, so new data with a different point count resets zoom to 1 and pan to 0. The
    // crosshair is not keyed and survives the change.
    val zoom = remember(total) { mutableStateOf(1f) }
    val panStart = remember(total) { mutableStateOf(0f) }
    val cross = remember { mutableStateOf<Offset?>(null) }
    BoxWithConstraints(modifier.alpha(fade).offset(x = slide.dp)) {
        // The pixel width is kept at least 1, so the gesture never gets a zero width.
        val w = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        // The gesture handler restarts when the point count or width changes, so it always works
        // with the current values.
        chart(zoom.value, panStart.value, cross.value, Modifier.fillMaxSize().pointerInput(total, w, panZoomGesture(total, w, cross, zoom, panStart)))
        // Drawn after the chart, the label sits on top at the top-end corner.
        Box(Modifier.align(Alignment.TopEnd)) { ZoomLabel(MaterialTheme.colorScheme, zoom, panStart) }
    }
}

/** Full-screen minute chart: the minute points (or the quote's t series) against the previous close. */
@Composable
fun TimeChart(minute: JSONObject?, t: JSONArray?, market: String, symbol: String, name: String, quote: JSONObject?, lang: String,
    cs: ColorScheme, fade: Float, slide: Float, crosshair: Offset?, modifier: Modifier) {
    // The minute points are preferred, and the quote's t series is used only when they are absent.
    val pts = parsePoints(minute?.optJSONArray("points") ?: t)
    // The flag is true only when the quote has depth_levels equal to 0. A missing field defaults
    // to 1, and a null quote compares as false.
    val limit = stockPriceLimitPct(market, symbol, name, quote?.optInt("depth_levels", 1) == 0)
    // A crosshair from this chart's own gesture takes precedence over the one passed in.
    ZoomChart(pts.size, fade, slide, modifier) { zoom, pan, cross, m ->
        StockChart(null, pts, minute.numOf("preClose") ?: quote.numOf("prev_close"), lang, limit, Dp.Unspecified, m, true, zoom, pan, cross ?: crosshair)
    }
}

/** Full-screen K-line: the period's candles with the formula buy marks. */
@Composable
fun KlineChart(bars: List<Candle>?, period: String, marks: List<FormulaMark>, lang: String,
    cs: ColorScheme, fade: Float, slide: Float, crosshair: Offset?, modifier: Modifier) {
    // Null bars give a total of 0.
    ZoomChart(bars.orEmpty().size, fade, slide, modifier) { zoom, pan, cross, m ->
        StockChart(bars, lang = lang, modifier = m, height = Dp.Unspecified, showZoomHint = true, zoom = zoom, panStart = pan,
            cross = cross ?: crosshair, formulaMarks = if (period == "day") marks else emptyList())
    }
}

/** The period bar's trailing mark: a dot that follows the chart's fade and slide. */
@Composable
private fun segIndicator(cs: ColorScheme, fade: Float, slide: Float) {
    // The offset follows the padding, so the dot slides inside the padded slot. Alpha then fades
    // it with the chart.
    Box(Modifier.padding(horizontal = 10.dp).offset(x = slide.dp).size(6.dp).alpha(fade).clip(CircleShape).background(cs.primary))
}
