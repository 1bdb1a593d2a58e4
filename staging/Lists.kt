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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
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
            StockRepo.apiReq(sizeList, lang, sort, desc, page, board)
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
                                Row(Modifier.clip(RoundedCornerShape(8.dp)).pressEffect { nav.openStock(r.optString("symbol")) }.padding(vertical = 11.dp, horizontal = 8.dp),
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
                                if (i < rows.size - 1) Hairline()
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
