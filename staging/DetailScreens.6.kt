/*
 * Two Compose screens load news off the main thread and render it: NewsListScreen shows tappable
 * headlines that push Page.News with the item's id onto nav, and NewsScreen fetches that one
 * article. Each screen keeps a loading flag, its data and a retry counter in remembered state, and
 * a LaunchedEffect refetches whenever its keys change. The when branches are checked in order, so
 * the loading box always wins over the failure box while a fetch runs.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────
//  News list page
// ─────────────────────────────────────────────────────────────
@Composable
fun NewsListScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // The retry value is never read; bumping it only changes the effect key so the fetch runs
    // again.
    var retry by remember { mutableStateOf(0) }

    // Keyed on lang and retry, so switching language or tapping retry cancels any running fetch
    // and starts a fresh one.
    LaunchedEffect(lang, retry) {
        loading = true
        val r = withContext(Dispatchers.IO) { newsRequest(lang) }
        // Any response whose items() is empty ends up in the failure branch below, so an empty
        // feed looks the same as a failed load.
        rows = r.json.items(); loading = false
    }

    Box(Modifier.fillMaxSize()) {
        when {
            loading -> LoadingBox(L.get("loading", lang))
            rows.isEmpty() -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                CardBox(Modifier.padding(top = 12.dp)) {
                    // The divider is drawn only before rows after the first, so with three rows
                    // there are two dividers.
                    rows.forEachIndexed { i, e ->
                        if (i > 0) ThinDivider()
                        Column(
                            Modifier.fillMaxWidth()
                                .clickable { nav.push(Page.News(e.optString("id"))) }
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            Text(e.optString("title"), color = c.onSurface, fontSize = 14.sp,
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(4.dp))
                            Text(e.optString("time"), color = c.onSurfaceVariant, fontSize = 11.sp)
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────
//  News detail page
// ─────────────────────────────────────────────────────────────
@Composable
fun NewsScreen(id: String, lang: String) {
    val c = MaterialTheme.colorScheme
    var art by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var retry by remember { mutableStateOf(0) }

    // Keyed on id too, so reusing this composable for another article reloads instead of showing
    // the previous body.
    LaunchedEffect(id, lang, retry) {
        loading = true
        val r = withContext(Dispatchers.IO) { newsBodyRequest(id, lang) }
        // A null from firstDat leaves art null, which the when below turns into the retry box.
        art = r.firstDat(); loading = false
    }

    Box(Modifier.fillMaxSize()) {
        when {
            loading -> LoadingBox(L.get("loading", lang))
            art == null -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                // The !! calls rely on this branch being reached only after the null check on art
                // just above.
                Text(art!!.optString("title"), color = c.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(art!!.optString("time"), color = c.onSurfaceVariant, fontSize = 11.sp)
                Spacer(Modifier.height(14.dp))
                // Render the HTML body as plain text (paragraphs), keeping a native, themed look.
                Text(html(art!!.optString("content")), color = c.onSurface, fontSize = 14.sp,
                    lineHeight = 22.sp)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
