/*
 * Shows a paged, sortable list of stock quotes, filtered by market board and fetched through
 * StockRepo.apiReq on the IO dispatcher. Remembered state holds the sort key, the direction, the
 * page, the board, the rows gathered so far and the server total. Any change to those values
 * restarts the fetch effect. The effect replaces the rows on page 1 and appends them on later
 * pages. Every sort or board control resets page to 1, so the list starts over, and the bottom
 * button raises page while fewer rows than total are held.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun QuotesScreen(nav: Nav, lang: String) {
    val conf = LocalAppConf.current
    val cs = MaterialTheme.colorScheme
    val sizeList = conf.sizeList

    // The keys match the first SegBar's keys; the list opens sorted by "speed", descending.
    var sort by remember { mutableStateOf("speed") }
    var desc by remember { mutableStateOf(true) }
    // Pages start at 1, and page 1 is the signal to replace rows rather than append.
    var page by remember { mutableStateOf(1) }
    // The empty string is the key of the "all" segment in the board bar.
    var board by remember { mutableStateOf("") }
    var rows by remember { mutableStateOf(listOf<JSONObject>()) }
    var total by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Exists only as an effect key: incrementing it reruns the request with unchanged parameters.
    var retry by remember { mutableStateOf(0) }

    // When any key changes, the running effect is cancelled and a new one starts, so a response
    // that is still pending when the user changes the sort is dropped.
    LaunchedEffect(sort, desc, page, retry, sizeList, board) {
        loading = true
        // Clearing first makes the loading box replace the old list while a new sort or board
        // loads.
        if (page == 1) rows = emptyList()
        val res = withContext(Dispatchers.IO) {
            fetchQuotes(sizeList, lang, sort, desc, page, board)
        }
        val its = items(res.json)
        // Pages accumulate, e.g. 20 held rows plus a 20-row page 2 gives 40 rows.
        rows = if (page == 1) its else rows + its
        // A null json gives a total of 0, which hides the load-more button.
        total = res.json?.optInt("total") ?: 0
        // Only an empty first page counts as a failure, and only that case shows the retry box.
        failed = its.isEmpty() && page == 1
        loading = false
    }

    Column(modifier = Modifier.fillMaxSize()) {
        SegBar(listOf(
            "speed" to L.get("sortSpeed", lang),
            "pct" to L.get("sortPct", lang),
            "close" to L.get("sortPrice", lang),
            "volume" to L.get("sortVolume", lang)
        ), sort, { k ->
            if (k == sort) desc = !desc else { sort = k; desc = true }
            // Tapping the active key flips the direction, while a new key starts descending; both
            // paths restart at page 1.
            page = 1
        }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L.get("scrTitle", lang), color = cs.primary, fontSize = 13.sp,
                    modifier = Modifier.clickable { nav.push(Page.Screener) }.padding(horizontal = 10.dp, vertical = 4.dp))
                Text(L.get("news", lang), color = cs.primary, fontSize = 13.sp,
                    modifier = Modifier.clickable { nav.push(Page.NewsList) }.padding(horizontal = 10.dp, vertical = 4.dp))
                // The arrow toggles direction the same way re-tapping the active sort segment
                // does.
                Text(if (desc) "▼" else "▲", color = cs.primary, fontSize = 12.sp,
                    modifier = Modifier.clickable { desc = !desc; page = 1 }.padding(horizontal = 10.dp, vertical = 4.dp))
            }
        }

        // The "news" entry navigates instead of filtering, so board keeps its previous value.
        SegBar(listOf(
            "" to L.get("all", lang),
            "sh" to L.get("mktSh", lang),
            "sz" to L.get("mktSz", lang),
            "gem" to L.get("mktGem", lang),
            "star" to L.get("mktStar", lang),
            "bse" to L.get("mktBse", lang),
            "news" to L.get("news", lang)
        ), board, { b ->
            if (b == "news") { nav.push(Page.NewsList) } else { board = b; page = 1 }
        })

        // Weight 1 gives this box all the height left below the two bars.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Branch order matters: once rows exist the list stays visible during later page
            // loads, and the state boxes appear only while rows are empty.
            when {
                rows.isEmpty() && loading -> LoadingBox(L.get("loading", lang))
                rows.isEmpty() && failed -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ }
                else -> {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        CardBox {
                            rows.forEachIndexed { i, r ->
                                val zsEq = r.optString("is_index_eq") == "true"
                                val kzz = r.optString("is_kzz") == "true"
                                // If both flags are set, the index-equivalent tag wins over the
                                // kzz tag.
                                val subHtml = when {
                                    zsEq -> "<span style=\"color:#e03030;border:1px solid #e03030;border-radius:3px;padding:0 3px;font-size:10px\">${L.get("zsEquiv", lang)}</span> ${r.optString("name")}"
                                    kzz -> "<span style=\"color:#a06ad8;border:1px solid #a06ad855;border-radius:3px;padding:0 3px;font-size:10px\">${L.get("kzz", lang)}</span> ${r.optString("name")}"
                                    else -> r.optString("name")
                                }
                                // The whole row is the press target and opens the stock by its
                                // symbol.
                                Row(Modifier.clip(RoundedCornerShape(8.dp)).pressEffect { nav.push(Page.Stock(r.optString("market"), r.optString("symbol"), r.optString("stock_name"))) }.padding(vertical = 11.dp, horizontal = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(r.optString("stock_name"), color = cs.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 17.sp)
                                        Text(HtmlText(subHtml), color = cs.primary, fontSize = 11.sp, letterSpacing = 0.5.sp, lineHeight = 14.sp)
                                    }
                                    Column(Modifier.width(76.dp), horizontalAlignment = Alignment.End) {
                                        Text("%.2f".format(r.optDouble("close")), color = cs.onSurface, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, lineHeight = 17.sp)
                                        // Zero counts as up for colouring, but the plus sign below
                                        // needs a strictly positive value: 1.234 shows "+1.23%",
                                        // 0.0 shows "0.00%", and -0.5 shows "-0.50%".
                                        val up = r.optDouble("pct_change") >= 0
                                        val bgC = (if (up) cs.successContainer else cs.errorContainer).copy(alpha = 0.32f)
                                        val fgC = if (up) cs.success else cs.error
                                        Box(Modifier.width(72.dp).clip(RoundedCornerShape(5.dp)).background(bgC).padding(vertical = 3.dp), contentAlignment = Alignment.Center) {
                                            Text((if (up && r.optDouble("pct_change") != 0.0) "+" else "") + "%.2f%%".format(r.optDouble("pct_change")), color = fgC, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                                        }
                                        // optDouble yields NaN for a missing or non-numeric value,
                                        // so the speed line is left out in that case.
                                        if (r.optDouble("vol_price").isFinite()) {
                                            Text("${L.get("executionSpeed", lang)} ${fmtSpeed(r.optDouble("vol_price"), lang)}", color = cs.primary, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace, lineHeight = 12.sp)
                                        }
                                    }
                                }
                                // The separator goes between rows only, never after the last one.
                                if (i < rows.size - 1) ThinDivider()
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // More pages remain while fewer rows than total are held; for example, 40
                        // rows against a total of 57 shows the button.
                        if (rows.size < total) {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // During an append load the spinner takes the button's place, so
                                // page cannot be raised twice before the rows arrive.
                                if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                                else OutlinedButton(onClick = { page += 1 }) {
                                    Text(L.get("viewAll", lang), fontSize = 14.sp)
                                }
                            }
                        } else {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                Text(L.get("end", lang), color = cs.onSurfaceVariant, fontSize = 12.sp)
                            }
                        }
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
    }

}

/*
 * Shows the watchlist screen. A LaunchedEffect loads the watched stocks and, only when the user is
 * signed in and the list is not empty, their announcements. A DisposableEffect keyed on the loaded
 * rows subscribes to realtime quote rooms and merges each push into watchLive. The layout then
 * shows one of four states: loading, sign-in prompt, empty, or the list. Prices prefer live pushes
 * over the list's close values, and tapping a row or an announcement pushes a page onto nav. Data
 * reloads whenever lang, tick or reloadKey changes.
 */
/** ===================== 自选 ===================== */

// === 自选 ===
@Composable
fun WatchScreen(nav: Nav, lang: String, reloadKey: Int) {
    val c = MaterialTheme.colorScheme
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var needLogin by remember { mutableStateOf(false) }
    var tick by remember { mutableStateOf(0) }
    var watchAnn by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var watchLive by remember { mutableStateOf(mapOf<String, JSONObject>()) }  // 大写 market+symbol → 最新行情推送
    // Compose cancels the running coroutine and starts a new one when any key changes, so an older
    // fetch cannot overwrite newer results.
    LaunchedEffect(lang, tick, reloadKey) {
        // Both flags are reset before fetching so a previous sign-in prompt does not linger while
        // the reload runs.
        loading = true; needLogin = false
        val res = withContext(Dispatchers.IO) { fetchWatchlist(lang) }
        // Either an HTTP 401 or an error field of NEED_LOGIN counts as signed out. Emptying rows
        // also makes the subscription effect drop all quote subscriptions.
        if (res.status == 401 || res.json?.optString("error") == "NEED_LOGIN") {
            needLogin = true; rows = emptyList()
        } else rows = items(res.json)
        // 自选对应公告；未登录/无自选则跳过
        watchAnn = if (needLogin || rows.isEmpty()) emptyList()
                   else withContext(Dispatchers.IO) { fetchWatchFeed(lang) }
        // Loading is cleared only after both fetches finish, so the list and its announcements
        // appear together.
        loading = false
    }
    // 自选实时行情：订阅每只自选的 room:quote:{market}{symbol}（小写，最多 60 只）；
    // 自选列表变化时重订，离开时退订并清空实时数据
    DisposableEffect(rows) {
        // For example, market "SH" plus symbol "600000" becomes "sh600000". Entries of at most two
        // characters, such as a market with an empty symbol, are dropped.
        val symsKey = rows.map { (it.optString("market") + it.optString("symbol")).lowercase() }
            .filter { it.length > 2 }.distinct().take(60)
        // Each handle returned by Rt.on is kept so onDispose can pass it to Rt.off. Only pushes
        // whose k is "q" are stored, keyed uppercase to match the lookup when rows are drawn.
        val subs = symsKey.map { k -> Rt.on("room:quote:" + k) { d ->
            if (d.optString("k") == "q") watchLive = watchLive + (k.uppercase() to d) } }
        onDispose { subs.forEach { it() }; watchLive = emptyMap() }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        when {
            // weight(1f) lets each state fill the height left in the column.
            loading -> Box(Modifier.weight(1f), Alignment.TopStart) { LoadingBox(L.get("loading", lang)) }
            needLogin -> Column(Modifier.weight(1f).padding(28.dp), Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(L.get("watch", lang), fontSize = 20.sp, color = c.onBackground,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(L.get("signInHint", lang), fontSize = 13.sp, color = c.onSurfaceVariant,
                    textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                Button(onClick = { nav.push(Page.Login) }, modifier = Modifier.fillMaxWidth()) {
                    Text(L.get("signIn", lang))
                }
            }
            // This is reached only when signed in and the fetch returned no items.
            rows.isEmpty() -> Box(Modifier.weight(1f), Alignment.TopStart) {
                StateBox(L.get("empty", lang))
            }
            else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top) {
                CardBox {
                    rows.forEachIndexed { i, it ->
                        if (i > 0) ThinDivider()
                        // The key is uppercased so it matches how pushes are stored in watchLive.
                        val key = (it.optString("market") + it.optString("symbol")).uppercase()
                        val lv = watchLive[key]  // 有实时推送用推送值，否则用列表里的收盘价
                        val last = if (lv != null) lv.numOf("last") else it.numOf("close")
                        val pct = if (lv != null) lv.numOf("pct") else it.numOf("pct")
                        QuoteRow(
                            name = it.optString("name"),
                            sub = it.optString("symbol"),
                            value = fmtNum(last),
                            pct = pct, lang = lang,
                            primaryTag = if (lv != null) L.get("liveTag", lang) else null,
                        ) { nav.push(Page.Stock(it.optString("market"), it.optString("symbol"), it.optString("name"))) }
                    }
                }
                // 自选对应的公告
                if (rows.isNotEmpty()) {
                    SectionTitle(L.get("watchAnn", lang))
                    CardBox {
                        // Signed in with stocks but no announcements shows an empty-state box
                        // instead of an empty card.
                        if (watchAnn.isEmpty()) StateBox(L.get("annEmpty", lang))
                        else watchAnn.forEachIndexed { i, it ->
                            if (i > 0) ThinDivider()
                            // Ids are normalized to carry one "ann:" prefix, e.g. "123" becomes
                            // "ann:123" and "ann:123" stays as is.
                            val annId = it.optString("id").let { id -> if (id.startsWith("ann:")) id else "ann:$id" }
                            // Unlike the live-quote key, this keeps the original case of market
                            // and symbol.
                            val stockKey = it.optString("market") + it.optString("symbol")
                            Column(
                                Modifier.fillMaxWidth()
                                    .clickable { nav.push(Page.Ann(annId, stockKey, it.optString("title"), it.optString("name"))) }
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            ) {
                                // Long titles are cut to two lines with an ellipsis so rows keep a
                                // steady height.
                                Text(it.optString("title"), fontSize = 14.sp, color = c.onSurface,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Spacer(Modifier.height(4.dp))
                                Text("${it.optString("date")} · ${it.optString("name")}", fontSize = 11.sp, color = c.onSurfaceVariant)
                            }
                        }
                    }
                }
                // Bottom padding so the last card is not flush with the screen edge when scrolled.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/*
 * Shows a tabbed, paged list of market entries fetched off the main thread, with loading,
 * failure-with-retry and empty states. A change of tab, language or retry counter relaunches the
 * fetch. Each fetch replaces the rows and a code-keyed map of extra objects, then returns to page
 * one. Paging is done locally on the fetched list, and tapping a row pushes a formula page built
 * from that row.
 */
@Composable
fun MarketScreen(nav: Nav, lang: String) {
    var tab by remember { mutableStateOf("all") }
    var page by remember { mutableStateOf(1) }
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var win by remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Serves only as a restart trigger: bumping it changes a key of the load effect, which runs
    // the fetch again.
    var retry by remember { mutableStateOf(0) }

    LaunchedEffect(tab, lang, retry) {
        loading = true; failed = false
        // The request runs on the IO dispatcher so the network call never blocks composition; the
        // effect resumes on its own context to write state.
        val r = withContext(Dispatchers.IO) { fetchMarket(lang, tab) }
        rows = r.json.items()
        // Maps each key of the "win" object to its value, dropping keys whose value is not a JSON
        // object; a missing "win" or absent JSON yields an empty map.
        win = r.json?.optJSONObject("win")?.let { w ->
            w.keys().asSequence().mapNotNull { k -> w.optJSONObject(k)?.let { k to it } }.toMap()
        } ?: emptyMap()
        // Resetting here keeps page inside the new list's range after a tab or language change.
        page = 1
        // Any empty result counts as a failure, so an empty list after loading shows the retry
        // box.
        failed = rows.isEmpty(); loading = false
    }

    // ten rows per page
    val pages = maxOf(1, (rows.size + 10 - 1) / 10)
    // With 23 rows there are (23 + 9) / 10 = 3 pages, and page 3 drops 20 rows and shows the last
    // 3; zero rows still give one page through maxOf.
    val pageRows = rows.drop((page - 1) * 10).take(10)
    val tabs = listOf("all" to L.get("all", lang),
        "pinned" to L.get("pinned", lang),
        "official" to L.get("official", lang),
        "featured" to L.get("featured", lang))
    Column(Modifier.fillMaxSize()) {
        SegBar(tabs, tab, { tab = it })
        Box(Modifier.weight(1f)) {
            when {
                loading -> LoadingBox(L.get("loading", lang))
                rows.isEmpty() && failed -> StateBox(L.get("loadFail", lang),
                    L.get("retry", lang)) { retry++ }
                rows.isEmpty() -> StateBox(L.get("empty", lang))
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    CardBox {
                        pageRows.forEachIndexed { i, o ->
                            if (i > 0) ThinDivider()
                            // The row's extra object is looked up by its "code" string and is null
                            // when the map has no such key.
                            MarketRow(o, win[o.optString("code")], lang, LocalStockColors.current) {
                                nav.push(Page.Formula(briefFromMine(o, lang)))
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The enabled checks here and on the next button keep page between 1 and
                        // pages.
                        OutlinedButton(onClick = { page -= 1 }, enabled = page > 1) {
                            Text("‹ " + L.get("prevPage", lang), fontSize = 13.sp)
                        }
                        Spacer(Modifier.weight(1f))
                        Text("$page / $pages", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        Spacer(Modifier.weight(1f))
                        OutlinedButton(onClick = { page += 1 }, enabled = page < pages) {
                            Text(L.get("nextPage", lang) + " ›", fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/*
 * Renders the stock library's tabbed list screen: a row of top-level pills, an optional second row
 * for the opened section, then the items of the chosen scheme. Three remembered values (scheme,
 * subMode, portfolio) drive everything: pill clicks change them, a LaunchedEffect keyed on them
 * asks the view model to reload, and the list reads whichever view-model flow matches the current
 * scheme. Each item is drawn by MarketRow, whose click passes the item's "topic" to onOpen.
 * MarketRow reads its fields from a JSONObject with opt* accessors, so missing keys fall back to
 * defaults rather than throwing.
 */
/* ════════════════ 公用模型 ════════════════ */
private enum class Scheme(val key: String, val i18n: String) {
    /**
     * key is compared as a string in the top-row state logic, and i18n is the label key used for
     * the second-row scheme pills.
     */
    Market("market", "schemeMarket"),
    Favorite("favorite", "schemeFavorite"),
    Owned("owned", "schemeOwned"),
    Imported("imported", "schemeImported")
}

private enum class SectionId { Scheme, Indicator, Portfolio }

/**
 * Status and Assets choose between the "pending" and "closed" public-list reloads, but only while
 * scheme is Owned; under other schemes the effect ignores subMode.
 */
private enum class SubMode { None, Status, Assets }

private data class Picked(val scheme: Scheme, val sub: SubMode, val box: String?)

/**
 * scheme is non-null only for the Scheme section, and the click handler dereferences it with !!
 * for that section alone.
 */
private data class TopItem(val id: SectionId, val icon: ImageVector,
                           val key: String, val scheme: Scheme?)

/**
 * 方案/指标/持仓 列表 + 点击。选择栏分层：
 *   一级 [📊方案] [🔧指标] [💰持仓]（强调色 pill）
 *   二级（仅在某一级展开时出现）下拉可选：
 *     方案 → 公用库 / 我的收藏* / 我的发布** / 导入(文件)
 *     持仓 → 待持仓* / 已平仓**
 */
@Composable
@Suppress("LongMethod")
private fun SchemeTab(vm: StockVm, colors: StockColors, lang: String, onOpen: (String) -> Unit) {
    val accounts by vm.accounts.collectAsState()
    val openId by vm.openAccountId.collectAsState()
    val userListIds by vm.userListItemIds.collectAsState()
    /**
     * These three values are the whole selection state and are also the LaunchedEffect keys, so
     * every write that changes one of them triggers a reload.
     */
    var scheme by remember { mutableStateOf(Scheme.Market) }
    var subMode by remember { mutableStateOf(SubMode.None) }
    var portfolio by remember { mutableStateOf("pending") }
    /**
     * Re-runs on any change of scheme, subMode or portfolio; userListIds is read but is not a key,
     * so a change to it alone does not reload.
     */
    LaunchedEffect(scheme, subMode, portfolio) {
        when (scheme) {
            Scheme.Market -> vm.reloadMarket()
            Scheme.Favorite -> vm.reloadFavorites()
            // With no sub mode, Owned loads the user's own items; Status and Assets load public
            // lists filtered by "pending" or "closed".
            Scheme.Owned -> when (subMode) {
                SubMode.Status -> vm.reloadPublicLists("pending", userListIds)
                SubMode.Assets -> vm.reloadPublicLists("closed", userListIds)
                else -> vm.reloadMine()
            }
            Scheme.Imported -> vm.reloadFileImported()
        }
    }
    AccountSwitcher(vm, accounts, openId)
    /**
     * The top-level section whose second row is expanded, or null when none is open.
     */
    var picked by remember { mutableStateOf<TopItem?>(null) }
    val topItems = listOf(
        TopItem(SectionId.Scheme, Icons.Filled.BarChart, "schemeMarket", Scheme.Market),
        TopItem(SectionId.Indicator, Icons.Filled.Build, "indicators", null),
        TopItem(SectionId.Portfolio, Icons.Filled.AccountBalanceWallet, "portfolio", null))
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            for (ti in topItems) {
                // aid is a String for Scheme and Portfolio and a Boolean for Indicator; only the
                // string cases feed the flag below.
                val aid = when (ti.id) { SectionId.Scheme -> scheme.key; SectionId.Indicator -> subMode == SubMode.None; SectionId.Portfolio -> portfolio }
                // The third argument is true for Scheme when the scheme is Owned or Imported, true
                // for Portfolio when portfolio is "closed", and null for Indicator.
                Pill(i18nRef(ti.key, lang), ti.icon,
                    when (ti.id) { SectionId.Scheme -> aid == "owned" || aid == "imported"; SectionId.Portfolio -> aid == "closed"; else -> null },
                    bold = true, active = picked?.id == ti.id
                ) {
                    // Tapping the open section collapses it; the assignments below still run, so
                    // collapsing also resets the selection.
                    picked = if (picked?.id == ti.id) null else ti
                    // The Scheme pill always jumps back to Market (its TopItem scheme) and clears
                    // subMode.
                    if (ti.id == SectionId.Scheme) { scheme = ti.scheme!!; subMode = SubMode.None }
                    // Indicator selects Owned with no sub mode, which makes the effect call
                    // reloadMine.
                    if (ti.id == SectionId.Indicator) { scheme = Scheme.Owned; subMode = SubMode.None }
                    // Portfolio changes only subMode; the portfolio value and scheme are left as
                    // they were.
                    if (ti.id == SectionId.Portfolio) subMode = SubMode.Assets
                }
            }
        }
        val sec = picked
        if (sec != null) {
            if (sec.id == SectionId.Indicator) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Switches scheme without touching subMode, so a previous Status or Assets
                    // choice stays in effect.
                    Pill(i18nRef("indMine", lang), Icons.Filled.Person, bold = true, active = scheme == Scheme.Owned) { scheme = Scheme.Owned }
                    Pill(i18nRef("indMarket", lang), Icons.Filled.BarChart, bold = true, active = false) {}
                }
            }
            if (sec.id == SectionId.Scheme) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Every scheme pill resets subMode to None, so Owned picked here always loads
                    // via reloadMine.
                    for (st in listOf(Scheme.Market, Scheme.Favorite, Scheme.Owned, Scheme.Imported))
                        Pill(i18nRef(st.i18n, lang), active = scheme == st) { scheme = st; subMode = SubMode.None }
                }
            }
            if (sec.id == SectionId.Portfolio) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Each portfolio pill sets the filter and its matching sub mode together,
                    // keeping "pending"↔Status and "closed"↔Assets in step.
                    Pill(i18nRef("listStatus", lang), Icons.Filled.Lock, bold = true, active = portfolio == "pending") { portfolio = "pending"; subMode = SubMode.Status }
                    Pill(i18nRef("closedPositions", lang), Icons.Filled.CheckCircle, bold = true, active = portfolio == "closed") { portfolio = "closed"; subMode = SubMode.Assets }
                }
            }
        }
    }
    /**
     * Owned reads vm.mine whatever the sub mode; Market and any other case read vm.market.
     */
    val items = when (scheme) {
        Scheme.Favorite -> vm.favorites.collectAsState().value
        Scheme.Owned -> vm.mine.collectAsState().value
        Scheme.Imported -> vm.fileImported.collectAsState().value
        else -> vm.market.collectAsState().value
    }
    /**
     * An empty Imported list shows the import hint instead of the generic "no items" text.
     */
    if (items.isEmpty()) {
        val msg = if (scheme == Scheme.Imported) L.get("importHint", lang)
                  else L.get("noItems", lang)
        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
            Text(msg, color = colors.flat )
        }
        // Returns before the LazyColumn, so the empty message replaces the list entirely.
        return
    }
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
               verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each row gets a fresh empty JSONObject as extra.
        items(items) { MarketRow(it, JSONObject(), lang, colors) {
            // optString yields "" for a missing topic, so items without one are not clickable in
            // effect.
            val t = it.optString("topic")
            if (t.isNotEmpty()) onOpen(t)
        } }
    }
}

/**
 * Draws one list card: a meta/access header, name and optional description, five counter chips,
 * and, when hist_s1 is present, four history chips.
 */
@Composable
private fun MarketRow(item: JSONObject, extra: JSONObject?, lang: String, colors: StockColors, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val name = i18nOf(item, "name_json", lang)
    val desc = i18nOf(item, "desc_json", lang)
    // Any source other than "platform", including a missing one, is labelled as by the author.
    val source = if (item.optString("source") == "platform") L.get("official", lang)
                 else L.get("byAuthor", lang)
    // pinned wins over featured; an item with both shows only the pinned tag.
    val meta = source + when {
        item.optInt("pinned") == 1 -> " · 📌 " + L.get("pinned", lang)
        item.optInt("featured") == 1 -> " · ★ " + L.get("featured", lang)
        else -> ""
    }
    val pts = item.optInt("license_points", 0)
    val memberOnly = item.optBoolean("member_only")
    // Member-only takes precedence over points: it shows the lock plus access_badge, or
    // memberOnlyTitle if the badge is empty; otherwise e.g. license_points 30 gives "30 " +
    // pointsUnit, and 0 gives the free tag.
    val access = if (memberOnly) "🔒 " + item.optString("access_badge").ifEmpty { L.get("memberOnlyTitle", lang) }
                 else if (pts > 0) "$pts " + L.get("pointsUnit", lang) else L.get("freeTag", lang)
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(meta, color = cs.onSurfaceVariant, fontSize = 11.sp, maxLines = 1 )
            // The weighted spacer pushes the access text to the right edge of the header row.
            Spacer(Modifier.weight(1f))
            // Paid or member-only items use the primary color; free ones stay dim.
            Text(access, color = if (pts > 0 || memberOnly) cs.primary else cs.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(4.dp))
        Text(name, color = cs.onSurface, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // Skipped entirely when empty, so items without a description keep a compact card.
        if (desc.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            Text(desc, color = cs.onSurfaceVariant, fontSize = 11.5.sp, overflow = TextOverflow.Ellipsis, maxLines = 2 )
        }
        Spacer(Modifier.height(8.dp))
        // 数据统计：均分行铺满、文字水平/垂直居中
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // Missing counters default to 0, so all five chips always appear.
            val stats = listOf(
                "⚙️" to item.optInt("use_count", 0), "👥" to item.optInt("subscriber_count", 0),
                "📈" to item.optInt("track_days", 0), "👁" to item.optInt("views", 0),
                "👍" to item.optInt("likes", 0)
            )
            for ((icon, v) in stats) {
                // weight(1f) gives every chip the same width across the row.
                Row(Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(cs.surfaceVariant.copy(alpha = 0.35f)).padding(horizontal = 0.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(icon, fontSize = 10.sp )
                    Spacer(Modifier.width(3.dp))
                    // Values of 10000 or more are scaled by 10000 with one decimal and a "w"
                    // suffix: 12345 → "1.2w", while 9999 stays "9999".
                    val s = if (v >= 10000) "%.1fw".format(v / 10000.0) else v.toString()
                    Text(s, color = cs.onSurfaceVariant, fontSize = 11.sp )
                }
            }
        }
        // The whole history row depends on S1 alone; S2–S4 may still be null and then show a dash.
        val h1 = numOf(item, "hist_s1")
        if (h1 != null) {
            Spacer(Modifier.height(6.dp))
            // 历史成效四段（均分行铺满、文字水平/垂直居中）
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // S1 and S3 count as good at 50 or above, S2 and S4 when above 0; a null S2–S4 is
                // treated as 0 for this test.
                val seg = listOf(
                    Triple("S1", h1, h1 >= 50),
                    Triple("S2", numOf(item, "hist_s2"), (numOf(item, "hist_s2") ?: 0.0) > 0),
                    Triple("S3", numOf(item, "hist_s3"), (numOf(item, "hist_s3") ?: 0.0) >= 50),
                    Triple("S4", numOf(item, "hist_s4"), (numOf(item, "hist_s4") ?: 0.0) > 0)
                )
                for ((label, v, good) in seg) {
                    Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(cs.surfaceVariant.copy(alpha = 0.22f)).padding(horizontal = 0.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(label, color = cs.onSurfaceVariant, fontSize = 9.5.sp )
                        // Values get one decimal and a percent sign, with "+" added only to
                        // positive S2/S4: 12.34 → "+12.3%", while S1 at 12.34 → "12.3%".
                        val text = if (v == null) "—" else {
                            val s = if ((label == "S2" || label == "S4") && v > 0) "+" else ""
                            "$s" + "%.1f%%".format(v)
                        }
                        // The null check comes first, so a missing value is always dim regardless
                        // of good; otherwise good uses colors.up and the rest colors.down.
                        Text(text, color = if (v == null) cs.onSurfaceVariant else if (good) colors.up else colors.down,
                            fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold )
                    }
                }
            }
        }
    }
}
