/*
 * Fetches one article from the app API by id and shows it as a scrollable page with a title, a
 * metadata line and the body text. AnnScreen remembers four pieces of state: the fetched JSON, a
 * loading flag, a failed flag and an attempt counter. A LaunchedEffect runs the request on the IO
 * dispatcher whenever id, lang or the counter changes, then sets the flags that choose between the
 * loading box, the retry box and the article column. Retry only increments the counter, which
 * restarts the effect.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ════════════════════════════════════════════════════════════════════
// 文章详情 — 按 id 拉取文章, 渲染标题、元信息与自动换行正文。
// ════════════════════════════════════════════════════════════════════

@Composable
fun AnnScreen(lang: String, id: String, code: String, title: String, name: String) {
    val cs = MaterialTheme.colorScheme
    var art by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Used as an effect key so that retry can start a fresh request even when id and lang are
    // unchanged.
    var attempt by remember { mutableStateOf(0) }
    // code and title are not keys, so changing only them does not trigger a new request.
    LaunchedEffect(id, lang, attempt) {
        // Reset first so that a retry shows the loading box again instead of the previous error.
        loading = true; failed = false
        val key = java.net.URLEncoder.encode(id, "UTF-8")
        val mq = if (code.isNotEmpty()) "&code=$code" else ""
        // Code and title are added only when non-empty; for example, id "a b" with both empty
        // gives "?id=a+b&lang=..." after URL encoding.
        val tq = if (title.isNotEmpty()) "&title=" + java.net.URLEncoder.encode(title, "UTF-8") else ""
        val r = withContext(Dispatchers.IO) { Api.get("/api/app/article?id=$key$mq$tq&lang=$lang") }
        // Any reply without ok set to true, including one with no JSON, counts as a failure and
        // clears the earlier article.
        art = if (r.json?.optBoolean("ok") == true) r.json else null
        failed = art == null
        loading = false
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            loading -> LoadingBox(L.get("loading", lang))
            failed || art == null -> StateBox(L.get("annFailed", lang), L.get("retry", lang)) { attempt += 1 }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // If the server title is missing or empty, the title passed in by the caller is
                // shown instead.
                Text(
                    text = art!!.optString("title").ifEmpty { title },
                    color = cs.onBackground,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                // Empty parts are dropped before joining, so name "X" with only a date "D" gives
                // "X · D" with no stray separator.
                val meta = listOfNotNull(
                    name.takeIf { it.isNotEmpty() },
                    art!!.optString("date").takeIf { it.isNotEmpty() },
                    art!!.optString("source").takeIf { it.isNotEmpty() }
                ).joinToString(" · ")
                Text(meta, color = cs.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.height(14.dp))
                Text(
                    text = art!!.optString("body"),
                    color = cs.onSurface,
                    fontSize = 15.sp,
                    lineHeight = 25.sp
                )
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}
