/*
 * Builds the home page from three data sources: a cached-then-fetched home snapshot, a separately
 * loaded list of signal blocks, and realtime frames that overlay index quotes, top movers and
 * sector figures. All screen data lives in remembered state inside HomeScreen. Two LaunchedEffects
 * reload the snapshot and the signals whenever their keys change. A DisposableEffect registers the
 * Rt listeners and removes them on dispose. Rendering runs top to bottom: index grid, signal
 * blocks, market chips that filter the gainer and loser sections, then industry sectors, with
 * small private helpers for cells, sections, chips and JSON arrays.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun HomeScreen(nav: Nav, lang: String, refreshKey: Int = 0) {
    val cs = MaterialTheme.colorScheme
    val st = LocalStockColors.current
    val cfg = LocalAppConf.current
    val sizeHome = cfg.sizeHome
    // These lists come from the home response through useHome; gainers and losers are also
    // overwritten by realtime "top" frames.
    var indices by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var gainers by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var losers by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var sectors by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var news by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // failed is set only when a fetch fails and nothing has been shown yet, so a failed refresh
    // keeps the old content on screen.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Incremented by the retry button; it is a key of the home LaunchedEffect, and the value 0
    // marks the first load, when the cache may be read.
    var tick by remember { mutableStateOf(0) }
    // シグナル（blocks）は別途取得
    var sigBlocks by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var sigDate by remember { mutableStateOf("") }
    // Starts from Api.loggedIn and is replaced by the server's logged_in flag once signals load;
    // it decides the target page of a locked block.
    var sigLogged by remember { mutableStateOf(Api.loggedIn) }
    var sigLoaded by remember { mutableStateOf(false) }
    var sigFailed by remember { mutableStateOf(false) }
    // Bumped by tapping the failed signal card, which reruns the signal effect.
    var sigTick by remember { mutableStateOf(0) }
    // Reruns on language, refreshKey or sigTick; clearing both flags first makes the card show the
    // loading text during each reload.
    LaunchedEffect(lang, refreshKey, sigTick) {
        sigLoaded = false; sigFailed = false
        // A null body and a body with ok=false are treated alike, and on failure the blocks are
        // cleared rather than left stale.
        val d = withContext(Dispatchers.IO) { sigData(lang) }.json
        if (d != null && d.optBoolean("ok")) {
            sigBlocks = items(d, "blocks")
            sigDate = d.optString("date")
            sigLogged = d.optBoolean("logged_in")   // ロック表示と遷移先の判定に用いる
        } else { sigBlocks = emptyList(); sigFailed = true }
        sigLoaded = true
    }
    // 最終更新 時刻（指数=実時 ts／その他=取得時刻）
    var homeAt by remember { mutableStateOf(0L) }
    var quotesTs by remember { mutableStateOf(0L) }   // 指数セクション
    var topTs by remember { mutableStateOf(0L) }      // top 配信
    var sectorTs by remember { mutableStateOf(0L) }   // 行業セクション
    // ---- 実時オーバーレイ ----
    var quotesByCode by remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    var topMarket by remember { mutableStateOf("") }   // 空=全A，それ以外は市場コード sh/sz/gem/bse
    // The last "top" frame, null until one arrives; while it is null, topRows falls back to the
    // fetched lists.
    var topData by remember { mutableStateOf<JSONObject?>(null) }

    // topMarket で絞り込んだ top 行（ranked=false は空）
    fun topRows(key: String): List<JSONObject> {
        val td = topData
        if (td != null) {
            if (!td.optBoolean("ranked", false)) return emptyList()
            if (topMarket.isEmpty()) return arr(td, key)
            val bm = td.optJSONObject("byMarket") ?: return emptyList()
            val a = bm.optJSONArray(topMarket) ?: return emptyList()
            return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        }
        // 実時未到着：取得済みリストを市場で絞る
        val list = if (key == "items") gainers else losers
        return if (topMarket.isEmpty()) list else list.filter { it.optString("market").equals(topMarket, ignoreCase = true) }
    }

    // Replaces all five lists at once; any key missing from json leaves that list empty, because
    // items returns an empty list.
    fun useHome(
        json: JSONObject,
    ) {
        indices = items(json, "indices"); gainers = items(json, "gainers")
        losers = items(json, "losers"); sectors = items(json, "sectors"); news = items(json, "news")
    }

    // Runs on first composition and again whenever language, retry count or sizeHome changes; the
    // cache key mixes language and size, so lang "ja" with sizeHome 30 gives "home:ja:30".
    LaunchedEffect(lang, tick, sizeHome) {
        loading = true; failed = false
        val ckey = "home:$lang:$sizeHome"
        // The cache is read only on the first run with no indices yet; a hit shows content and
        // clears loading while the network call below still runs.
        if (tick == 0 && indices.isEmpty()) {
            Api.cacheGet(ckey)?.let { useHome(it); loading = false }
        }
        val res = withContext(Dispatchers.IO) { fetchHome(lang, sizeHome) }
        // d is non-null only when the body parsed and ok is true.
        val d = res.json.takeIf { it?.optBoolean("ok") == true }
        when {
            // On failure the existing lists are kept, and the error box appears only if neither
            // indices nor gainers have anything to show.
            d == null -> if (indices.isEmpty() && gainers.isEmpty()) failed = true
            else -> { useHome(d); homeAt = System.currentTimeMillis()
                // The fresh response is displayed before it is written to the cache on the IO
                // dispatcher.
                withContext(Dispatchers.IO) { cacheHomeItems(ckey, d) }; failed = false }
        }
        loading = false
    }

    // 実時購読：破棄時に退訂
    DisposableEffect(Unit) {
        val offIdx = Rt.on("room:quotes") { d ->
            when (d.optString("k")) {
                "idx" -> {
                    val arr = d.optJSONArray("items") ?: return@on
                    // If two items share a code, the later one wins.
                    val map = buildMap { for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; put(o.optString("code"), o) } }
                    // Frames without ts are stamped with the receive time.
                    quotesTs = d.optLong("ts", System.currentTimeMillis())
                    // 空フレームは旧快照を維持
                    if (map.isNotEmpty()) quotesByCode = map
                }
                // top：ranked=true のときのみ表示、それ以外は空にする
                "top" -> { topTs = d.optLong("ts", System.currentTimeMillis()); topData = d
                  if (d.optBoolean("ranked", false)) { gainers = arr(d, "items"); losers = arr(d, "itemsDown") }
                  else { gainers = emptyList(); losers = emptyList() } }
            }
        }
        // Only frames with k == "sec" are used, and only items whose g is "industry" are indexed,
        // by their c field.
        val offSec = Rt.on("room:public:sectors") { d ->
            if (d.optString("k") != "sec") return@on
            val arr = d.optJSONArray("items") ?: return@on
            val bySym = HashMap<String, JSONObject>()
            for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue
                if (o.optString("g") == "industry") bySym[o.optString("c")] = o }
            // The timestamp advances even when the frame carries no industry items.
            sectorTs = d.optLong("ts", System.currentTimeMillis())
            if (bySym.isEmpty()) return@on
            // Only sectors already in the list are updated; unknown symbols are ignored. Each
            // match is copied through toString so a new object replaces it, and a null p or a
            // leaves the old pct or amount.
            sectors = sectors.map { s -> val n = bySym[s.optString("code")] ?: return@map s
                JSONObject(s.toString()).apply { if (!n.isNull("p")) put("pct", n.optDouble("p")); if (!n.isNull("a")) put("amount", n.optDouble("a")) } }
        }
        onDispose { offIdx(); offSec() }
    }

    // Falls back to tab 0 when no tab has id "quotes" (indexOfFirst gives -1).
    val quotesTab = LocalAppConf.current.tabs.indexOfFirst { it.id == "quotes" }.coerceAtLeast(0)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        when {
            // The full-height spinner appears only while nothing is shown; during a refresh with
            // data on screen, the old content stays.
            loading && indices.isEmpty() ->
                Box(Modifier.fillMaxWidth().height(420.dp), Alignment.Center) { LoadingBox(L.get("loading", lang)) }
            // Reached only when the lists are empty, since failed is set only then; retry bumps
            // tick.
            failed -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { tick++ }
            else -> {
                if (indices.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp), horizontalArrangement = Arrangement.End) {
                        // 最終更新時刻（指数 ts 優先、なければ取得時刻）
                        val stLabel = stampLabel(if (quotesTs > 0) quotesTs else homeAt, lang)
                        if (stLabel != null) {
                            Text(stLabel, color = cs.onSurfaceVariant.copy(alpha = 0.7f), fontSize = 10.5.sp)
                        }
                    }
                    // 3 列ずつ並べ、不足分は Spacer で埋める
                    Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
                        // Seven indices give rows of 3, 3 and 1; the last row gets two weighted
                        // Spacers so its single cell keeps one third of the width.
                        indices.chunked(3).forEach { row ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                                row.forEach { q ->
                                    IndexCell(q, quotesByCode[q.optString("code")], lang, nav)
                                }
                                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }

                // シグナル（free/locked ブロック）
                Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(L.get("sigTab", lang), color = cs.onBackground, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        if (sigDate.isNotEmpty()) {
                            Spacer(Modifier.weight(1f))
                            Text(L.get("sigDate", lang) + " " + sigDate, color = cs.onSurfaceVariant.copy(alpha = 0.8f), fontSize = 10.5.sp)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // The branches are checked in order: loading, failure (tap to retry), no
                    // blocks, then each block with its header row and card.
                    when {
                        !sigLoaded -> CardBox {
                            Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), Alignment.Center) {
                                Text(L.get("loading", lang), color = cs.onSurfaceVariant, fontSize = 12.sp)
                            }
                        }
                        sigFailed -> CardBox {
                            Box(Modifier.fillMaxWidth().clickable { sigTick++ }.padding(vertical = 20.dp), Alignment.Center) {
                                Text("${L.get("loadFail", lang)} · ${L.get("retry", lang)}", color = cs.primary, fontSize = 12.sp)
                            }
                        }
                        sigBlocks.isEmpty() -> CardBox {
                            Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), Alignment.Center) {
                                Text(L.get("sigEmpty", lang), color = cs.onSurfaceVariant, fontSize = 12.sp)
                            }
                        }
                        else -> sigBlocks.forEach { blk ->
                            val blockName = blk.optString("name")
                            val count = blk.optInt("count")
                            val locked = blk.optBoolean("locked")
                            val paid = blk.optBoolean("paid")
                            Row(Modifier.fillMaxWidth().padding(start = 2.dp, top = 6.dp, end = 0.dp, bottom = 5.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // 左：ブロック名
                                Text(blockName, color = cs.onBackground, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, false))
                                Spacer(Modifier.width(6.dp))
                                // 有料=primary ラベル／無料=灰ラベル
                                Text(L.get(if (paid) "sigPaidTag" else "sigFreeTag", lang), fontSize = 10.sp,
                                    color = if (paid) cs.primary else cs.onSurfaceVariant,
                                    modifier = Modifier.clip(RoundedCornerShape(999.dp))
                                        .background(if (paid) cs.primary.copy(alpha = 0.12f) else cs.surfaceVariant.copy(alpha = 0.4f))
                                        .padding(horizontal = 7.dp, vertical = 2.dp))
                                Spacer(Modifier.weight(1f))
                                // 右：件数
                                Text(L.get("sigCount", lang).replace("{n}", count.toString()), color = cs.onSurfaceVariant, fontSize = 10.5.sp)
                            }
                            CardBox {
                                if (locked) {
                                    // ロック中：件数を示し、会員ページまたはログインへ誘導
                                    Box(Modifier.fillMaxWidth().clickable { nav.push(if (sigLogged) Page.Member else Page.Login) }
                                        .padding(horizontal = 12.dp, vertical = 14.dp), Alignment.Center) {
                                        Text(L.get(if (sigLogged) "sigLockedMember" else "sigLockedGuest", lang).replace("{n}", count.toString()),
                                            color = cs.primary, fontSize = 12.sp)
                                    }
                                } else {
                                    // A block without an items array renders an empty card; an
                                    // empty array shows the sigEmpty text.
                                    blk.optJSONArray("items")?.let { a ->
                                        val list = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                                        if (list.isEmpty()) Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), Alignment.Center) {
                                            Text(L.get("sigEmpty", lang), color = cs.onSurfaceVariant, fontSize = 12.sp)
                                        } else list.forEachIndexed { i, t ->
                                            if (i > 0) ThinDivider()
                                            val pc = numOf(t, "pct")
                                            Row(Modifier.fillMaxWidth().clickable { nav.push(Page.Stock(t.optString("market"), t.optString("symbol"), t.optString("name"))) }
                                                .padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                                                Text(t.optString("name"), color = cs.onSurface, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                                    modifier = Modifier.weight(1f))
                                                Text(t.optString("symbol"), color = cs.onSurfaceVariant, fontSize = 11.sp)
                                                Spacer(Modifier.width(8.dp))
                                                // 騰落率
                                                Text(fmtPct(pc), color = pctColor(pc, st), fontSize = 13.sp)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 涨跌榜（按市场筛选，实时 top 覆盖）与行业板块
                BoardChips(topMarket, lang) { topMarket = it }
                // QuoteSection draws nothing for an empty list; "view all" switches to the quotes
                // tab.
                QuoteSection(L.get("upCount", lang), topRows("items"), lang, nav, { nav.goTab(quotesTab) }, topTs)
                QuoteSection(L.get("downCount", lang), topRows("itemsDown"), lang, nav, { nav.goTab(quotesTab) }, topTs)
                if (sectors.isNotEmpty()) {
                    SectionTitle(L.get("sectors", lang), stampLabel(sectorTs, lang))
                    CardBox {
                        sectors.forEachIndexed { i, s ->
                            if (i > 0) ThinDivider()
                            // Each sector row shows its amount formatted by fmtBig and its pct; a
                            // tap opens the sector page.
                            QuoteRow(s.optString("name"), s.optString("code"), fmtBig(numOf(s, "amount"), lang), numOf(s, "pct"), lang) {
                                nav.push(Page.Sector(s.optString("code"), s.optString("name"))) }
                        }
                    }
                }
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/**
 * Each figure comes from the realtime entry n when present and non-null, else from the home item q
 * field by field; the dot marks cells that have a realtime entry.
 */
@Composable
fun RowScope.IndexCell(q: JSONObject, n: JSONObject?, lang: String, nav: Nav) {
    val cs = MaterialTheme.colorScheme
    val st = LocalStockColors.current
    val last = n?.let { numOf(it, "last") } ?: numOf(q, "last")
    val pct = n?.let { numOf(it, "pct") } ?: numOf(q, "pct")
    val chg = n?.let { numOf(it, "change") } ?: numOf(q, "change")
    Column(Modifier.weight(1f)
        .clip(RoundedCornerShape(12.dp)).background(cs.surface)
        .clickable { nav.push(Page.Stock(q.optString("market"), q.optString("symbol"), q.optString("name"))) }
        .padding(horizontal = 9.dp, vertical = 7.dp)) {
        // 行①：銘柄名（騰落率と同じ色）
        Text(q.optString("name"), color = pctColor(pct, st), fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(3.dp))
        // 行②：現在値（大字）＋ 差分小フラッシュ
        Row(verticalAlignment = Alignment.Bottom) {
            Text(fmtNum(last), color = pctColor(pct, st), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // FlashDelta is fed the current value and renders deltas with two decimals.
            FlashDelta(last, { String.format("%.2f", it) }, Modifier.padding(start = 4.dp, bottom = 3.dp))
        }
        // 行③：騰落率＋変化額、実時データがあれば •
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(fmtPct(pct), color = pctColor(pct, st), fontSize = 12.sp)
            // The change text is omitted when neither source gives a change value.
            if (chg != null) { Spacer(Modifier.width(5.dp)); Text(fmtSigned(chg), color = pctColor(pct, st), fontSize = 10.5.sp) }
            if (n != null) { Spacer(Modifier.width(4.dp)); Text("•", color = st.up, fontSize = 10.sp) }
        }
    }
}

@Composable
private fun QuoteSection(title: String, rows: List<JSONObject>, lang: String, nav: Nav,
                         showAll: () -> Unit, ts: Long = 0) {
    // Returns before drawing the title, so an empty list leaves no trace of the section.
    if (rows.isEmpty()) return
    val cs = MaterialTheme.colorScheme
    SectionTitle(title, stampLabel(ts, lang)) {
        Text(L.get("viewAll", lang) + " ›", color = cs.primary, fontSize = 12.sp,
            modifier = Modifier.clickable { showAll() })
    }
    CardBox {
        rows.forEachIndexed { i, q ->
            if (i > 0) ThinDivider()
            // code holds the row's "name" field and is passed as the name to both QuoteRow and
            // Page.Stock.
            val code = q.optString("name"); val sym = q.optString("symbol")
            val price = numOf(q, "close"); val pct = numOf(q, "pct")
            // 融資融券対象（margin==1）は R を表示
            val mtag = if (q.optInt("margin") == 1) "R" else null
            QuoteRow(code, sym, fmtNum(price), pct, lang, mtag) {
                nav.push(Page.Stock(q.optString("market"), sym, code)) }
        }
    }
}

// ---- JSON helpers ----
fun items(o: JSONObject?, key: String = "items"): List<JSONObject> {
    val a = o?.optJSONArray(key) ?: return emptyList()
    return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}

/**
 * Same as items but requires a non-null object; used for realtime frames.
 */
private fun arr(o: JSONObject, key: String): List<JSONObject> {
    val a = o.optJSONArray(key) ?: return emptyList()
    return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}

@Composable
private fun BoardChips(selected: String, lang: String, onSelect: (String) -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth()
        .horizontalScroll(rememberScrollState())
        .padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The empty code means all markets, which matches topMarket's empty value, so the first
        // chip clears the filter.
        listOf("" to L.get("all", lang), "sh" to L.get("mktSh", lang), "sz" to L.get("mktSz", lang),
            "gem" to L.get("mktGem", lang), "bse" to L.get("mktBse", lang)).forEach { (code, label) ->
            val sel = selected == code
            Text(label,
                color = if (sel) cs.onPrimary else cs.onSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (sel) cs.primary else cs.surfaceVariant.copy(alpha = 0.45f))
                    .clickable { onSelect(code) }
                    .padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}
