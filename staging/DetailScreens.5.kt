/*
 * Two Compose detail screens that each load a list in the background, pick one entry from it, and
 * show that entry as a scrollable column of title, metadata line and body. Each keeps two pieces
 * of remembered state: the selected JSONObject and a loading flag. A LaunchedEffect fills both,
 * and a when block switches between a loading box, a failure box when no entry was picked, and the
 * content. AnnScreen picks an announcement by publication date and shows it inside the shared
 * Screen scaffold with a back button. NewsScreen picks a news item by id and draws its Box
 * directly.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

// ════════════════════════════════════════════════════════════════
//  公告正文
// ════════════════════════════════════════════════════════════════
@Composable
fun AnnScreen(lang: String, code: String, date: String) {
    var item by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    // The effect reruns only when code or lang change. The fetch and the writes to item and
    // loading both run inside the IO context.
    LaunchedEffect(code, lang) {
        withContext(Dispatchers.IO) {
            val res = Company.offset(BuildConfig.API_KEY, Company.field(code, ""), lang)
            val arr = items(res.json)
            // 按发布日期（precise_date）匹配目标公告，取不到再退到第一条
            val found = arr.firstOrNull { it.optString("precise_date") == date }
                ?: arr.firstOrNull()
            // If arr is empty, found stays null and the failure box is shown. If several entries
            // share the date, the first one in list order wins.
            item = found
            loading = false
        }
    }
    Screen(
        title = L.get("annDetailTitle", lang),
        lang = lang, code = null, showBack = true, onSearch = null,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when {
                loading -> LoadingBox(L.get("loading", lang))
                item == null -> StateBox(L.get("loadFail", lang), null, null)
                else -> {
                    // item cannot be null here because the previous branch already catches null.
                    val ann = item!!
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    ) {
                        Text(
                            ann.optString("title"),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(6.dp))
                        // 右上角属性：预估影响（星级）+ 公告类型（mpsdk）
                        val stars = ann.optInt("stars", 0)
                        // An empty mpsdk field is passed on as null rather than as an empty string
                        // before it is turned into a localized label.
                        val mpsdk = L.announcementMpsdk(ServerValues.mpsdk(ann.optString("mpsdk").ifEmpty { null }), lang)
                        // attrs drops any absent part. For example, stars of 3 with an empty mpsdk
                        // label gives just "3 ★", and stars of 0 leaves the rating out.
                        val attrs = listOf(stars.takeIf { it > 0 }?.let { "$it ★" }, mpsdk.ifEmpty { null })
                            .filterNotNull()
                        Row {
                            // weight(1f) gives the code and date all the remaining width, which
                            // pushes the attribute text to the right edge of the row.
                            Text(
                                listOf(code, date).joinToString("  ·  "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp, modifier = Modifier.weight(1f),
                            )
                            // When neither a rating nor a type label exists, the right-hand Text
                            // is not drawn at all.
                            if (attrs.isNotEmpty())
                                Text(
                                    attrs.joinToString(" · "),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                )
                        }
                        Spacer(Modifier.height(14.dp))
                        // A missing body is replaced by a localized placeholder rather than left
                        // blank.
                        Text(
                            ann.optString("body").ifEmpty { L.get("annNoBody", lang) },
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp, lineHeight = 24.sp,
                        )
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}

// ════════════════════════════════════════════════════════════════
//  新闻正文
// ════════════════════════════════════════════════════════════════
@Composable
fun NewsScreen(lang: String, id: String) {
    var item by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    // loading is reset to true on every change of lang or id, so the loading box covers the
    // previous item while the new list loads. Only loadNews runs on the IO dispatcher; the state
    // writes happen back in the effect's own context.
    LaunchedEffect(lang, id) {
        loading = true
        val res = withContext(Dispatchers.IO) { loadNews(lang) }
        // The lookup compares the id as a string. An unknown id falls back to the first entry, and
        // an empty list leaves item null so the failure box appears.
        item = items(res.json).find { it.optString("id") == id } ?: items(res.json).firstOrNull()
        loading = false
    }
    // Unlike AnnScreen, this screen draws no title bar or back button of its own.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            loading -> LoadingBox(L.get("loading", lang))
            item == null -> StateBox(L.get("loadFail", lang))
            else -> {
                val news = item!!
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                ) {
                    Text(
                        news.optString("title"),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The time value is shown exactly as received, with no formatting applied.
                    Text(
                        news.optString("time"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(14.dp))
                    // If both body and summary are empty, the Text renders an empty string.
                    Text(
                        // 优先用正文 body；无正文再退到摘要
                        news.optString("body").ifEmpty { news.optString("summary") },
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp, lineHeight = 24.sp,
                    )
                    Spacer(Modifier.height(28.dp))
                }
            }
        }
    }
}
