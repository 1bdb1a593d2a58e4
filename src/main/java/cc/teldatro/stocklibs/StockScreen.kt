/*
 * Renders a single-stock detail page: a quote header, period tabs with a watchlist toggle, an
 * intraday or candlestick chart, an order-book depth card, key statistics and announcements.
 * Several LaunchedEffect blocks fetch data on the IO dispatcher and write it into remembered
 * state. Each is keyed so it reruns when the stock code, the selected period, the language or one
 * of the retry counters changes. A room subscription feeds live quote pushes into liveQ, which
 * overrides the fetched quote for display and is merged minute by minute into the intraday series.
 * The counters reloadTick, barTick and minuteRepair only restart particular effects; they never
 * carry data.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun StockScreen(nav: Nav, lang: String, market: String, symbol: String, nameHint: String) {
    val cs = MaterialTheme.colorScheme
    val colors = LocalStockColors.current
    // Lowercased market plus symbol form the code sent to every quote endpoint and the room name;
    // market "SH" with symbol "123456" gives "sh123456".
    val code = (market + symbol).lowercase(Locale.ROOT)

    var quote by remember { mutableStateOf<JSONObject?>(null) }
    var minute by remember { mutableStateOf<JSONObject?>(null) }
    // Candle cache keyed by period ("day", "week", "month"), so switching back to a period already
    // loaded does not refetch it; another code starts a new cache.
    var bars by remember(code) { mutableStateOf<Map<String, List<Candle>>>(emptyMap()) }
    var barsLoading by remember { mutableStateOf(false) }
    var barsFailed by remember { mutableStateOf(false) }
    // Bumped by the chart retry text to rerun the candle effect after an empty or failed fetch.
    var barTick by remember { mutableStateOf(0) }
    var formulaMarks by remember { mutableStateOf<List<FormulaMark>>(emptyList()) }
    var period by remember { mutableStateOf("minute") }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var inWatch by remember { mutableStateOf(false) }
    // False until the watchlist request succeeds without a login error; the watch toggle is hidden
    // while it stays false.
    var watchKnown by remember { mutableStateOf(false) }
    // Bumped by the page-level retry; the quote, watchlist and announcement effects all key on it
    // and rerun together.
    var reloadTick by remember { mutableStateOf(0) }
    // Latest live push for this code (another code starts from none); once set it takes precedence
    // over the fetched quote everywhere below.
    var liveQ by remember(code) { mutableStateOf<JSONObject?>(null) }
    var minutePts by remember { mutableStateOf<List<ChartPoint>>(emptyList()) }
    var preClose by remember { mutableStateOf<Double?>(null) }
    // Incremented when a live push reveals a gap in the intraday series; the minute refresh effect
    // keys on it, so each increment forces an immediate full refetch.
    var minuteRepair by remember { mutableStateOf(0) }
    var anns by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val scope = rememberCoroutineScope()

    // Quote + intraday snapshot
    LaunchedEffect(code, reloadTick) {
        loading = true
        failed = false
        // Both requests run sequentially inside one IO block, and the pair is unpacked afterwards.
        val r = withContext(Dispatchers.IO) {
            Api.get("/api/quotes/quote?code=$code") to Api.get("/api/quotes/minute?code=$code")
        }
        // A body is kept only when the response is both ok and parsed as JSON, so an error payload
        // never reaches the UI as a quote.
        quote = if (r.first.json != null && r.first.ok) r.first.json else null
        minute = if (r.second.json != null && r.second.ok) r.second.json else null
        // Only a missing quote counts as failure; a missing intraday snapshot still lets the page
        // render with an empty chart.
        failed = quote == null
        loading = false
    }

    LaunchedEffect(minute) {
        val m = minute
        if (m != null) {
            // Falls back to the previous preClose when the snapshot lacks one, so a partial
            // response does not wipe the reference line.
            preClose = numOf(m, "preClose") ?: preClose
            minutePts = parsePoints(m.optJSONArray("points"))
        }
    }

    // Merge live pushes into the intraday series; request a full reload when minutes were skipped
    LaunchedEffect(liveQ) {
        val q = liveQ ?: return@LaunchedEffect
        // The hour and minute are read from offsets 11 to 15 of asof, which assumes a timestamp
        // laid out as date, one separator, then HH:mm; shorter strings yield "" and the regex
        // check below drops the push.
        val asof = q.optString("asof")
        val hm = if (asof.length >= 16) asof.substring(11, 16) else ""
        // Pushes without a last price are ignored entirely, including for gap detection.
        val lastPx = numOf(q, "last") ?: return@LaunchedEffect
        if (!Regex("^\\d{2}:\\d{2}$").matches(hm)) return@LaunchedEffect
        val lastT = minutePts.lastOrNull()?.t
        // Minutes between the newest stored point and this push; an unparseable time counts as 0,
        // so last "10:02" and push "10:07" give 5.
        val gap = if (lastT != null) (hmToMin(hm) ?: 0) - (hmToMin(lastT) ?: 0) else 0
        // An empty series or a gap over three minutes means pushes were missed, so a full reload
        // is requested; the push is still upserted so the chart moves at once.
        if (minutePts.isEmpty() || gap > 3) {
            minuteRepair++
        }
        minutePts = upsertMinute(minutePts, hm, lastPx, numOf(q, "volume") ?: 0.0)
    }

    // Intraday refresh every minute
    LaunchedEffect(code, period, minuteRepair) {
        // Replaces the whole series from the server; a non-ok or non-JSON response leaves the
        // current points and preClose untouched.
        suspend fun pullMinute() {
            val m = withContext(Dispatchers.IO) { Api.get("/api/quotes/minute?code=$code") }
            val j = m.json
            if (j != null) {
                val ok = if (m.ok) j else null
                if (ok != null) {
                    preClose = numOf(ok, "preClose") ?: preClose
                    minutePts = parsePoints(ok.optJSONArray("points"))
                }
            }
        }
        // On a restart caused by minuteRepair the fetch happens at once instead of waiting for the
        // first 60-second tick; the initial run with minuteRepair 0 relies on the first quote
        // effect for its data.
        if (minuteRepair > 0 && period == "minute") {
            pullMinute()
        }
        // Runs until the effect is cancelled by a key change or the screen leaving composition;
        // polls are skipped while another period is shown.
        while (true) {
            delay(60000L)
            if (period == "minute") {
                pullMinute()
            }
        }
    }

    LaunchedEffect(code, period, barTick) {
        if (period == "minute") return@LaunchedEffect
        val cached = bars[period]
        // A non-empty cached list short-circuits the fetch, so barTick only has an effect while
        // the current period has no candles.
        if (cached != null && cached.isNotEmpty()) return@LaunchedEffect
        barsLoading = true
        barsFailed = false
        val list = withContext(Dispatchers.IO) {
            val r = Api.get("/api/quotes/kline?code=$code&period=$period")
            // Non-ok responses and unparsable bodies both become an empty list, which is treated
            // as failure below.
            if (r.ok) parseCandles(r.json?.optJSONArray("bars")) else emptyList()
        }
        if (list.isNotEmpty()) {
            // A new map is built rather than mutated, so the state write is observed and other
            // periods' cached lists are kept.
            bars = bars + (period to list)
            barsFailed = false
        } else {
            barsFailed = true
        }
        barsLoading = false
    }

    LaunchedEffect(code, period, lang) {
        // Formula marks exist only for the day chart; other periods clear them so stale marks
        // never overlay a different timeframe.
        if (period != "day") {
            formulaMarks = emptyList()
            return@LaunchedEffect
        }
        // The code is split back into a two-character market prefix and the rest, so this assumes
        // market is exactly two characters; "sh123456" gives market "SH" and symbol "123456".
        val mkt = code.take(2).uppercase(Locale.ROOT)
        val sym = code.drop(2)
        val res = withContext(Dispatchers.IO) {
            Api.get("/api/formula/marks?market=$mkt&symbol=$sym&lang=$lang")
        }
        formulaMarks = if (res.ok) {
            // Only marks of type "B" are kept for display.
            parseFormulaMarks(res.json).filter { it.type == "B" }
        } else {
            emptyList()
        }
    }

    LaunchedEffect(code, reloadTick) {
        val r = withContext(Dispatchers.IO) { Api.get("/api/watchlist") }
        // A failed request (a 401 among them) or a NEED_LOGIN error leaves the watch state unknown:
        // the user may not be signed in.
        if (!r.ok || r.json?.optString("error") == "NEED_LOGIN") {
            watchKnown = false
            inWatch = false
        } else {
            val items = r.json?.optJSONArray("items")
            // Membership compares against the original market and symbol parameters, not the
            // lowercased code, so case must match the server's items.
            inWatch = items != null && (0 until items.length()).any { i ->
                val o = items.optJSONObject(i)
                o != null && o.optString("market") == market && o.optString("symbol") == symbol
            }
            watchKnown = true
        }
    }

    LaunchedEffect(code, reloadTick) {
        anns = withContext(Dispatchers.IO) {
            val r = Api.get("/api/announcements?code=$code&lang=$lang")
            // Failures and missing item arrays both produce an empty list, which hides the
            // announcements section.
            val items = if (r.ok) r.json?.optJSONArray("items") else null
            if (items == null) emptyList() else (0 until items.length()).mapNotNull { items.optJSONObject(it) }
        }
    }

    val q0 = quote
    val q = liveQ ?: q0
    // The quote may carry the previous close as either "prev_close" or "pre"; the first present
    // wins.
    val prevClose = numOf(q, "prev_close") ?: numOf(q, "pre")
    val bid1 = q?.optJSONArray("bids")?.optJSONObject(0)?.let { numOf(it, "price") }
    val ask1 = q?.optJSONArray("asks")?.optJSONObject(0)?.let { numOf(it, "price") }
    // Mid of best bid/ask, used while no trade price exists (auction)
    val mid = when {
        bid1 != null && bid1 > 0.0 && ask1 != null && ask1 > 0.0 -> (bid1 + ask1) / 2
        bid1 != null && bid1 > 0.0 -> bid1
        ask1 != null && ask1 > 0.0 -> ask1
        else -> null
    }
    val lastRaw = numOf(q, "last")
    // Auction mode means the quote has no last trade price but the book has a usable price, so the
    // mid stands in for last.
    val auction = lastRaw == null && mid != null
    val last = lastRaw ?: mid
    val pct = numOf(q, "pct")
        ?: if (auction && prevClose != null && prevClose > 0.0) (last!! / prevClose - 1) * 100 else null
    // Server change is preferred; otherwise, in auction with a positive prevClose, it is last
    // minus prevClose, 0.01 in the example above.
    val chg = numOf(q, "change")
        ?: if (auction && prevClose != null && prevClose > 0.0) last!! - prevClose else null
    // Name comes from the fetched quote only, never from live pushes; an empty name falls back to
    // the hint passed by the caller.
    val name = (q0?.optString("name") ?: "").ifEmpty { nameHint }

    DisposableEffect(code) {
        // Only messages whose "k" field is "q" are treated as quotes; the whole object replaces
        // liveQ.
        val off = Rt.on("room:quote:$code") { d ->
            if (d.optString("k") == "q") {
                liveQ = d
            }
        }
        // Unsubscribes when the code changes or the screen leaves composition, so pushes for a
        // previous stock never land in liveQ.
        onDispose { off() }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The spinner shows only before any quote has arrived; a reload with a quote already
        // present keeps showing the old data.
        if (loading && q0 == null) {
            Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
                LoadingBox(L.get("loading", lang))
            }
        } else if (q0 == null) {
            StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reloadTick++ }
        } else {
            // Non-null counterpart of q for the content below, since q0 is known to be present
            // here.
            val qq = liveQ ?: q0
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(cs.surface)
                    .padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        name,
                        color = pctColor(pct, colors),
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(
                        market.uppercase(Locale.ROOT) + symbol,
                        color = colors.brand,
                        fontSize = 10.5.sp,
                        maxLines = 1
                    )
                    // The tag marks that the displayed price is the bid/ask mid rather than a
                    // trade.
                    if (auction) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            L.get("auctionTag", lang),
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(colors.brand.copy(alpha = 0.16f))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                            color = colors.brand,
                            fontSize = 10.sp
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom) {
                        Text(
                            fmtNum(last),
                            color = pctColor(pct, colors),
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                        // The second argument formats the change amount to two decimals.
                        FlashDelta(
                            last,
                            { d: Double -> String.format("%.2f", d) },
                            Modifier.padding(start = 6.dp, bottom = 10.dp)
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            fmtSigned(chg) + "  " + fmtPct(pct),
                            color = pctColor(pct, colors),
                            fontSize = 14.sp,
                            textAlign = TextAlign.End,
                            maxLines = 1
                        )
                        // Appears once any live push has been received and stays for the life of
                        // this composition.
                        if (liveQ != null) {
                            Spacer(Modifier.height(3.dp))
                            Text(
                                L.get("liveTag", lang),
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(cs.primary.copy(alpha = 0.16f))
                                    .padding(horizontal = 5.dp, vertical = 1.dp),
                                color = cs.primary,
                                fontSize = 10.sp
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth()) {
                    for ((label, value) in listOf(
                        L.get("open", lang) to fmtNum(numOf(qq, "open")),
                        L.get("high", lang) to fmtNum(numOf(qq, "high")),
                        L.get("low", lang) to fmtNum(numOf(qq, "low")),
                        L.get("pre", lang) to fmtNum(prevClose)
                    )) {
                        Column(Modifier.weight(1f)) {
                            Text(label, color = cs.onSurfaceVariant, fontSize = 11.sp)
                            Text(
                                value,
                                color = cs.onSurface,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
                // Both strings are empty when absent, so the status line is hidden only when
                // neither field is present.
                val asof = qq.optString("asof") ?: ""
                val tradeState = qq.optString("trade_state") ?: ""
                if (asof.isNotEmpty() || tradeState.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        (if (asof.isNotEmpty()) L.get("dataTime", lang) + " " + asof else "") +
                            (if (tradeState.isNotEmpty()) {
                                " \u00b7 " + (if (tradeState == "break") L.get("closed", lang) else tradeState)
                            } else {
                                ""
                            }),
                        color = cs.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
            }

            SegBar(
                listOf(
                    "minute" to L.get("intraday", lang),
                    "day" to L.get("dayK", lang),
                    "week" to L.get("weekK", lang),
                    "month" to L.get("monthK", lang)
                ),
                period,
                { period = it }
            ) {
                if (watchKnown) {
                    Text(
                        L.get(if (inWatch) "unwatch" else "watch", lang),
                        modifier = Modifier
                            .clickable {
                                // The flag flips only after a successful response, never
                                // optimistically, so a failed request leaves the label unchanged.
                                scope.launch {
                                    val path = if (inWatch) "/api/watchlist/remove" else "/api/watchlist/add"
                                    val r = withContext(Dispatchers.IO) {
                                        Api.post(path, JSONObject().put("market", market).put("symbol", symbol))
                                    }
                                    if (r.ok) {
                                        inWatch = !inWatch
                                    }
                                }
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = if (inWatch) cs.primary else cs.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }

            val candles = if (period == "minute") null else bars[period]
            Box(
                Modifier
                    .fillMaxWidth()
                    .clickable { nav.openChart(market, symbol, name) },
                contentAlignment = Alignment.BottomEnd
            ) {
                // Tapping anywhere on the chart area opens the full chart for this stock.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Chart height follows the available width, with a floor
                    val chartH = ((maxWidth - 102.dp).coerceAtLeast(120.dp) / 1.5f / 0.72f + 10.dp)
                        .coerceAtLeast(228.dp)
                    if (period != "minute" && candles.isNullOrEmpty()) {
                        Box(
                            Modifier.fillMaxWidth().height(chartH),
                            contentAlignment = Alignment.Center
                        ) {
                            // Outside loading, the text is tappable and highlighted only after a
                            // recorded failure; before the first fetch it is grey and inert.
                            if (barsLoading) {
                                LoadingBox(L.get("loading", lang))
                            } else {
                                Text(
                                    L.get("loadFail", lang) + " \u00b7 " + L.get("retry", lang),
                                    modifier = Modifier
                                        .clickable(enabled = barsFailed) { barTick++ }
                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                    color = if (barsFailed) cs.primary else cs.onSurfaceVariant,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    } else {
                        val pts = if (period == "minute") minutePts else null
                        // Intraday uses the preClose from the minute feed when present, otherwise
                        // the quote's previous close; candle periods always use the quote's.
                        val pc = (if (period == "minute") preClose else null) ?: prevClose
                        // The last flag is true only when the quote explicitly reports zero depth
                        // levels; a missing field defaults to 1, so it is false.
                        val limitPct = stockPriceLimitPct(market, symbol, name, qq.optInt("depth_levels", 1) == 0)
                        val marks = if (period == "day") formulaMarks else emptyList()
                        StockChart(
                            candles,
                            pts,
                            pc,
                            lang,
                            limitPct,
                            height = chartH,
                            formulaMarks = marks
                        )
                    }
                }
                Text(
                    L.get("chartFull", lang) + " \u2922",
                    modifier = Modifier.padding(end = 10.dp, bottom = 4.dp),
                    color = cs.onSurfaceVariant,
                    fontSize = 10.sp
                )
            }

            val bids = qq.optJSONArray("bids")
            val asks = qq.optJSONArray("asks")
            if ((bids?.length() ?: 0) > 0 || (asks?.length() ?: 0) > 0) {
                // Largest level volume, used to scale the depth bars
                var maxVol = 0.0
                for (arr in listOf(asks, bids)) {
                    val n = arr?.length() ?: 0
                    for (i in 0 until n) {
                        val v = numOf(arr?.optJSONObject(i), "volume") ?: 0.0
                        if (v > maxVol) {
                            maxVol = v
                        }
                    }
                }
                SectionTitle(L.get("depth", lang))
                CardBox {
                    val askN = asks?.length() ?: 0
                    // Asks are drawn from the deepest level down to level 1, so the best ask sits
                    // directly above the price row and best bid directly below; five asks render
                    // as ask5 through ask1.
                    for (i in askN - 1 downTo 0) {
                        val row = asks?.optJSONObject(i) ?: continue
                        DepthRow(row, L.get("ask", lang), cs.onSurfaceVariant, colors, lang, maxVol, prevClose)
                    }
                    ThinDivider()
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            fmtNum(last),
                            modifier = Modifier.weight(1f),
                            color = pctColor(pct, colors),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            fmtSigned(chg) + "  " + fmtPct(pct),
                            color = pctColor(pct, colors),
                            fontSize = 12.sp
                        )
                    }
                    ThinDivider()
                    val bidN = bids?.length() ?: 0
                    for (i in 0 until bidN) {
                        val row = bids?.optJSONObject(i) ?: continue
                        DepthRow(row, L.get("bid", lang), cs.onSurfaceVariant, colors, lang, maxVol, prevClose)
                    }
                }
            } else if (qq.optInt("depth_levels", 1) == 0) {
                SectionTitle(L.get("depth", lang))
                CardBox {
                    Text(
                        L.get("depthNone", lang),
                        modifier = Modifier.padding(16.dp),
                        color = cs.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }

            SectionTitle(L.get("keyData", lang))
            CardBox {
                Row(Modifier.fillMaxWidth()) {
                    KvCell(
                        L.get("amount", lang),
                        fmtBig(numOf(qq, "amount"), lang),
                        Modifier.weight(1f)
                    )
                    KvCell(
                        L.get("volume", lang),
                        fmtBig(numOf(qq, "volume"), lang),
                        Modifier.weight(1f)
                    )
                }
                ThinDivider()
                Row(Modifier.fillMaxWidth()) {
                    val hi = numOf(qq, "high")
                    val lo = numOf(qq, "low")
                    // Amplitude reads only "prev_close", not the "pre" fallback used above; high
                    // 10.5, low 9.9 and previous close 10 give 6.00%.
                    val pc = numOf(qq, "prev_close")
                    val amp = if (hi != null && lo != null && pc != null && pc > 0.0) {
                        String.format("%.2f%%", (hi - lo) / pc * 100)
                    } else {
                        "\u2014"
                    }
                    val vol = numOf(qq, "volume")
                    val amt = numOf(qq, "amount")
                    KvCell(L.get("amp", lang), amp, Modifier.weight(1f))
                    KvCell(
                        L.get("avg", lang),
                        if (amt != null && vol != null && vol > 0.0) String.format("%.2f", amt / vol) else "\u2014",
                        Modifier.weight(1f)
                    )
                }
            }

            if (anns.isNotEmpty()) {
                SectionTitle(L.get("annTitle", lang))
                CardBox {
                    anns.forEachIndexed { i, a ->
                        if (i > 0) {
                            ThinDivider()
                        }
                        val rawId = a.optString("id")
                        // Ids are normalized to carry the "ann:" prefix exactly once: "123"
                        // becomes "ann:123" and "ann:123" is left as is.
                        val id = if (rawId.startsWith("ann:")) rawId else "ann:$rawId"
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { nav.push(Page.Ann(id, code, a.optString("title"), name)) }
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            Text(
                                a.optString("title"),
                                color = cs.onSurface,
                                fontSize = 14.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            Spacer(Modifier.height(4.dp))
                            val date = a.optString("date")
                            // An empty type is turned into null, so the separator dot is added
                            // only when a type exists.
                            val type = a.optString("type").takeIf { it.isNotEmpty() }
                            Text(
                                date + (type?.let { " \u00b7 $it" } ?: ""),
                                color = cs.onSurfaceVariant,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/*
 * Helpers for a stock screen. upsertMinute merges live minute ticks into a capped chart series.
 * hmToMin turns clock text into minutes since midnight. DepthRow draws one order-book level, with
 * a background bar sized against the largest volume and a price colored against a reference price.
 * The two parsers turn JSON arrays into candle and point lists for the charts.
 */
// 분봉 실시간 한 점으로 [cur]를 갱신한다. 같은 분이면 마지막 점을 [t]·[p]·[v]로 덮어쓰고,
// 새 분이면 덧붙인다. 시간이 [cur]의 마지막보다 과거면 무시(역행 방지).
// 최근 241점 윈도우로 자른다.
internal fun upsertMinute(
    cur: List<ChartPoint>,
    t: String,
    p: Double,
    v: Double,
): List<ChartPoint> {
    // An empty series starts with this single point, so there is nothing to compare or trim.
    if (cur.isEmpty()) return listOf(ChartPoint(t, p, v))
    val last = cur.last()
    return when {
        // Replacing in place keeps the size unchanged, so this branch never trims.
        last.t == t -> cur.toMutableList().also { it[it.size - 1] = ChartPoint(t, p, v) }
        // Times are compared as strings, so order holds only when they share one fixed width. For
        // example, "09:05" < "10:00", but "9:05" sorts after "10:00". Appending to 241 points
        // drops the oldest, keeping 241.
        t > last.t -> (cur + ChartPoint(t, p, v)).takeLast(241)
        else -> cur
    }
}

// "H:mm"/"HH:mm"을 자정부터의 분 단위로. 형식이 어긋나면 null.
internal fun hmToMin(t: String): Int? {
    // The whole trimmed string must match: one or two hour digits, then exactly two minute digits.
    // "9:05" gives 545. Values are not range-checked, so "25:99" gives 1599.
    val m = Regex("""^(\d{1,2}):(\d{2})$""").find(t.trim()) ?: return null
    val h = m.groupValues[1].toInt()
    val mi = m.groupValues[2].toInt()
    return h * 60 + mi
}

// 호가 한 줄: 라벨+단계, 가격, 잔량(100주 단위).
// [max]=가장 큰 잔량(막대 비율 기준), [mid]=기준 가격(가격 색 판정용, null=판정 안 함).
// 연한 막대는 잔량 비율을 채움폭으로 깔아 두께를 한눈에 보여준다.
@Composable
internal fun DepthRow(
    level: JSONObject?,
    label: String,
    barColor: Color,
    colors: StockColors,
    side: String,
    max: Double = 0.0,
    mid: Double? = null
) {
    if (level == null) return
    val colorScheme = MaterialTheme.colorScheme
    // A missing volume counts as 0, which leaves the bar empty. A missing price leaves p null,
    // which turns off price coloring.
    val vol = numOf(level, "volume") ?: 0.0
    val p = numOf(level, "price")
    // For example, 3000 against a max of 12000 gives 0.25. A volume above max is clamped to full
    // width, and a max of 0 means no bar.
    val ratio = if (max > 0) (vol / max).coerceIn(0.0, 1.0).toFloat() else 0f
    // 가격 색: 기준가[mid]보다 높으면 상승색, 낮으면 하락색, 같거나 기준이 없으면 기본색.
    val textColor = if (p != null && mid != null && mid > 0) {
        when {
            // The 1e-9 margin treats floating-point rounding noise as equal to mid.
            p > mid + 1e-9 -> colors.up
            p < mid - 1e-9 -> colors.down
            else -> colorScheme.onSurface
        }
    } else colorScheme.onSurface
    val dir = LocalLayoutDirection.current
    // 잔량 비율만큼 시작면부터 연한 막대를 깐다(RTL이면 오른쪽부터).
    val barPaint: DrawScope.() -> Unit = remember(barColor, ratio, dir) {
        {
            if (ratio > 0f) {
                val w = size.width * ratio
                val startX = if (dir == LayoutDirection.Rtl) size.width - w else 0f
                drawRect(color = barColor.copy(alpha = 0.24f), topLeft = Offset(startX, 0f), size = Size(w, size.height))
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind(barPaint)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // optInt yields 0 when "level" is missing.
        Text(label + level.optInt("level"), color = colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        Text(fmtNum(p), color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(18.dp))
        Text(
            String.format("%,d", vol.toLong() / 100),
            modifier = Modifier.width(72.dp),
            color = colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            textAlign = TextAlign.End
        )
    }
}

// JSON 배열({d, o, h, l, c, v}) → 캔들 리스트. null이면 빈 리스트, 객체가 아닌 원소는 건너뛴다.
fun parseCandles(arr: JSONArray?): List<Candle> {
    if (arr == null) return emptyList()
    val out = ArrayList<Candle>(arr.length())
    for (i in 0 until arr.length()) {
        // optJSONObject returns null for non-object elements, which are skipped here.
        val c = arr.optJSONObject(i) ?: continue
        out.add(Candle(
            c.optString("d"),
            c.optDouble("o"), c.optDouble("h"), c.optDouble("l"), c.optDouble("c"), c.optDouble("v")
        ))
    }
    return out
}

// JSON 배열({t, p, v}) → 분 포인트 리스트. null이면 빈 리스트, 객체가 아닌 원소는 건너뛴다.
fun parsePoints(arr: JSONArray?): List<ChartPoint> {
    if (arr == null) return emptyList()
    val out = ArrayList<ChartPoint>(arr.length())
    for (i in 0 until arr.length()) {
        val c = arr.optJSONObject(i) ?: continue
        // As with candles, missing "p" or "v" becomes NaN instead of skipping the point.
        out.add(ChartPoint(c.optString("t"), c.optDouble("p"), c.optDouble("v")))
    }
    return out
}
