/*
 * Shows a tabbed, paged list of market entries fetched off the main thread, with loading,
 * failure-with-retry and empty states. A change of tab, language or retry counter relaunches the
 * fetch. Each fetch replaces the rows and a code-keyed map of extra objects, then returns to page
 * one. Paging is done locally on the fetched list, and tapping a row pushes a formula page built
 * from that row.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
        val r = withContext(Dispatchers.IO) { marketRequest(lang, tab) }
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
                                nav.push(Page.Formula(briefOf(o, lang)))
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
