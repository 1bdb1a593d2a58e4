/*
 * Shows the watchlist screen. A LaunchedEffect loads the watched stocks and, only when the user is
 * signed in and the list is not empty, their announcements. A DisposableEffect keyed on the loaded
 * rows subscribes to realtime quote rooms and merges each push into watchLive. The layout then
 * shows one of four states: loading, sign-in prompt, empty, or the list. Prices prefer live pushes
 * over the list's close values, and tapping a row or an announcement pushes a page onto nav. Data
 * reloads whenever lang, tick or reloadKey changes.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
        val res = withContext(Dispatchers.IO) { fetchWatchRows(lang) }
        // Either an HTTP 401 or an error field of NEED_LOGIN counts as signed out. Emptying rows
        // also makes the subscription effect drop all quote subscriptions.
        if (res.status == 401 || res.json?.optString("error") == "NEED_LOGIN") {
            needLogin = true; rows = emptyList()
        } else rows = items(res.json)
        // 自选对应公告；未登录/无自选则跳过
        watchAnn = if (needLogin || rows.isEmpty()) emptyList()
                   else withContext(Dispatchers.IO) { fetchWatchAnnouncements(lang) }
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
        onDispose { subs.forEach { Rt.off(it) }; watchLive = emptyMap() }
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
                            stockName = it.optString("name"),
                            stockCode = it.optString("symbol"),
                            priceText = fmtNum(last),
                            pctValue = pct, lang = lang,
                            tagText = if (lv != null) L.get("liveTag", lang) else null,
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
