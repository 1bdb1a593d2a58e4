/*
 * Builds the account-area list screens in Compose: own formulas, subscriptions, favorites plus
 * likes, and system messages. Each screen keeps its rows and a loading flag in remembered state.
 * It fetches on Dispatchers.IO inside a LaunchedEffect keyed at least on lang, then shows a
 * loading box, an empty state or a scrolling card list. Formula rows pass through briefFromMine,
 * so tapping one in any list pushes the same Page.Formula detail page. On the message screen,
 * markMessagesRead and markMessageRead post the read flag and then call loadMessages, which
 * replaces both the row list and the unread count the caller holds.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** GET /api/app/mine — 收藏 */
fun favoritesRes(lang: String): Api.Res? = Api.get("/api/app/mine?lang=$lang")

/** POST /api/app/messages/read — 标已读再刷新 */
suspend fun markMessagesRead(
    lang: String,
    rows: MutableState<List<JSONObject>>,
    unread: MutableState<Int>,
) {
    // Posts all=1 to mark every message read in one request; withContext suspends until the post
    // returns, so the reload below cannot run ahead of it and show stale read flags.
    withContext(Dispatchers.IO) {
        Api.post("/api/app/messages/read", Api.body("all" to 1))
    }
    // Reloads from the server rather than editing rows locally, so the read dots and the unread
    // count come from the same response.
    loadMessages(lang, rows, unread)
}

/**
 * Marks a single message read by id, then reloads exactly as markMessagesRead does, so the
 * caller's rows and unread state are replaced rather than patched.
 */
suspend fun markMessageRead(
    id: Int,
    lang: String,
    rows: MutableState<List<JSONObject>>,
    unread: MutableState<Int>,
) {
    withContext(Dispatchers.IO) {
        Api.post("/api/app/messages/read", Api.body("id" to id))
    }
    loadMessages(lang, rows, unread)
}

/** GET /api/app/mine — 我的公式 */
fun myFormulasRes(lang: String): Api.Res? = Api.get("/api/app/mine?lang=$lang")

/** GET /api/app/mine — 订阅 */
fun subscriptionsRes(lang: String): Api.Res? = Api.get("/api/app/mine?lang=$lang")

/* ==== Mine lists ====
 *
 *  - MyFormulasScreen — own formulas (new / edit / open detail)
 *  - SubscriptionsScreen — subscribed formulas
 *  - FavoritesScreen — favorites + likes
 *  - MessagesScreen — system messages
 *
 * Formula rows are turned into a FormulaBrief by briefFromMine() so they can
 * open the shared Page.Formula detail page. */

internal fun briefFromMine(o: JSONObject, lang: String): FormulaBrief {
    // When a counts object exists, useCount and favs come only from it, and a missing key there
    // yields 0 from optInt without falling back to the flat field. For example, counts
    // {"views":12} with use_count 5 gives useCount 12 and favs 0. Subscribers falls back to
    // subscriber_count only when subscribers is 0 or absent: subscribers 0 with subscriber_count 7
    // gives 7. isPlatform is true only for the exact source "platform", and priceCny defaults to
    // 0.0.
    val c = o.optJSONObject("counts") // nested counts when present, else the flat fields
    return FormulaBrief(
        code = o.optString("code"),
        name = i18nOf(o, "name_json", lang),
        desc = i18nOf(o, "desc_json", lang),
        author = o.optString("author"),
        isPlatform = o.optString("source") == "platform",
        forwardRet = numOf(o, "forward_ret"),
        trackDays = o.optInt("track_days"),
        hits = o.optInt("latest_hit_count"),
        useCount = c?.optInt("views") ?: o.optInt("use_count"),
        subscribers = o.optInt("subscribers").let { if (it == 0) o.optInt("subscriber_count") else it },
        favs = c?.optInt("favs") ?: o.optInt("favs"),
        chargeMode = o.optString("charge_mode"),
        priceCny = o.optDouble("price_cny", 0.0),
        licensePoints = o.optInt("license_points"),
        trackingPoints = o.optInt("tracking_points_per_day")
    )
}

/** Compact quote-row list of formula rows; each row opens the formula
 *  detail page. */
@Composable
private fun FormulaCardList(
    nav: Nav, lang: String, rows: List<JSONObject>, emptyText: String
) {
    // An empty list shows emptyText and returns early, so no scroll column or card is built.
    if (rows.isEmpty()) {
        Box(Modifier.fillMaxSize()) { StateBox(emptyText) }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        CardBox {
            rows.forEachIndexed { i, o ->
                if (i > 0) ThinDivider()
                val f = briefFromMine(o, lang)
                // The subtitle is the row's status, or the formula code when status is empty.
                val sub = o.optString("status").ifEmpty { f.code }
                QuoteRow(f.name, sub, "", f.forwardRet, lang,
                    // platform formulas carry the "official" badge
                    primaryTag = if (f.isPlatform) L.get("official", lang) else null,
                ) { nav.push(Page.Formula(f)) }
            }
        }
        // Bottom spacer keeps the last row clear of the screen edge when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Lists the user's own formulas, with a button to create one and a per-row link into the editor.
 */
@Composable
fun MyFormulasScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Counter used only as a LaunchedEffect key; any change to its value reruns the fetch below,
    // just as a lang change does.
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(lang, reload.value) {
        // The flag is raised again on every rerun, so a reload replaces the list with the loading
        // box until new rows arrive.
        loading.value = true
        val r = withContext(Dispatchers.IO) { fetchFormulas(lang) }
        rows.value = items(r.json, "formulas")
        loading.value = false
    }
    Column(Modifier.fillMaxSize()) {
        if (loading.value) {
            Box(Modifier.weight(1f)) { LoadingBox(L.get("loading", lang)) }
            // Returning from the Column lambda skips everything after it, so the new-formula
            // button is hidden while loading.
            return@Column
        }
        // New formula button
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            OutlinedButton(
                onClick = { nav.push(Page.FormulaEdit("")) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("＋ " + L.get("feNew", lang), fontSize = 13.sp) }
        }
        // The empty state is drawn below the button, so a user with no formulas can still create
        // one.
        if (rows.value.isEmpty()) {
            Box(Modifier.weight(1f)) { StateBox(L.get("empty", lang)) }
            return@Column
        }
        // weight(1f) gives the scrolling list only the height left under the button row.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            CardBox {
                rows.value.forEachIndexed { i, o ->
                    if (i > 0) ThinDivider()
                    val f = briefFromMine(o, lang)
                    val code = o.optString("code")
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { nav.push(Page.Formula(f)) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(f.name, color = c.onSurface, fontSize = 15.sp,
                                maxLines = 1)
                            Spacer(Modifier.height(2.dp))
                            // Same subtitle rule as FormulaCardList: status, or the code when
                            // status is empty.
                            Text(o.optString("status").ifEmpty { f.code },
                                color = c.onSurfaceVariant, fontSize = 11.sp)
                        }
                        // The edit link has its own clickable inside the row's clickable. A tap on
                        // the link opens the editor for this row's code, and a tap anywhere else
                        // in the row opens the detail page.
                        Text(L.get("feTitle", lang),
                            color = c.primary, fontSize = 12.sp,
                            modifier = Modifier
                                .clickable { nav.push(Page.FormulaEdit(code)) }
                                .padding(horizontal = 8.dp, vertical = 4.dp))
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shows the subscribed formulas from the "subscriptions" key of the mine response, keyed only on
 * lang, and delegates empty and list rendering to FormulaCardList.
 */
@Composable
fun SubscriptionsScreen(nav: Nav, lang: String) {
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(lang) {
        loading.value = true
        val r = withContext(Dispatchers.IO) { subscriptionsRes(lang) }
        rows.value = items(r?.json, "subscriptions")
        loading.value = false
    }
    Box(Modifier.fillMaxSize()) {
        if (loading.value) LoadingBox(L.get("loading", lang))
        else FormulaCardList(nav, lang, rows.value, L.get("empty", lang))
    }
}

/**
 * Shows favorites and likes as two titled sections built from one request.
 */
@Composable
fun FavoritesScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    val favs = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val likes = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(lang) {
        loading.value = true
        // A single response feeds both lists, read from its "favorites" and "likes" keys.
        val r = withContext(Dispatchers.IO) { favoritesRes(lang) }
        favs.value = items(r?.json, "favorites")
        likes.value = items(r?.json, "likes")
        loading.value = false
    }
    if (loading.value) { LoadingBox(L.get("loading", lang)); return }
    // The empty state appears only when both lists are empty; otherwise each section is drawn only
    // if its own list has rows.
    if (favs.value.isEmpty() && likes.value.isEmpty()) {
        Box(Modifier.fillMaxSize()) { StateBox(L.get("empty", lang)) }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        if (favs.value.isNotEmpty()) {
            SectionTitle(L.get("favorites", lang))
            CardBox {
                favs.value.forEachIndexed { i, o ->
                    if (i > 0) ThinDivider()
                    val f = briefFromMine(o, lang)
                    QuoteRow(f.name, f.desc, "", f.forwardRet, lang) {
                        nav.push(Page.Formula(f))
                    }
                }
            }
        }
        if (likes.value.isNotEmpty()) {
            SectionTitle(L.get("likes", lang))
            CardBox {
                likes.value.forEachIndexed { i, o ->
                    if (i > 0) ThinDivider()
                    val f = briefFromMine(o, lang)
                    QuoteRow(f.name, f.desc, "", f.forwardRet, lang) {
                        nav.push(Page.Formula(f))
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Lists system messages with an unread bar and expandable bodies; opening an unread message marks
 * it read on the server.
 */
@Composable
fun MessagesScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val unread = remember { mutableStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    // Id of the one expanded message; -1 matches no row, so nothing is expanded at first and only
    // one body shows at a time.
    val openId = remember { mutableStateOf(-1) }
    LaunchedEffect(lang) {
        loading.value = true
        // loadMessages fills rows and unread together before the loading flag drops.
        loadMessages(lang, rows, unread)
        loading.value = false
    }
    Column(Modifier.fillMaxSize()) {
        if (loading.value) {
            Box(Modifier.weight(1f)) { LoadingBox(L.get("loading", lang)) }
            return@Column
        }
        if (rows.value.isEmpty()) {
            Box(Modifier.weight(1f)) { StateBox(L.get("noMessages", lang)) }
            return@Column
        }
        // The bar with the count and the mark-all button appears only while the server reports
        // unread messages, and it disappears once a reload brings the count to 0.
        if (unread.value > 0) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(unread.value.toString(), color = c.primary, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // Launched in the composition's scope, so the post and reload run off the click
                // handler and stop if the screen leaves composition.
                TextButton(onClick = { scope.launch { markMessagesRead(lang, rows, unread) } }) {
                    Text(L.get("markRead", lang), fontSize = 12.sp)
                }
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            CardBox {
                rows.value.forEachIndexed { i, m ->
                    if (i > 0) ThinDivider()
                    val mid = m.optInt("id")
                    val isRead = m.optBoolean("read")
                    val expanded = openId.value == mid
                    Column(
                        Modifier.fillMaxWidth()
                            .clickable {
                                // Tapping the open message collapses it; tapping another one moves
                                // the expansion to it.
                                openId.value = if (expanded) -1 else mid
                                // Only unread messages trigger a post. After the reload, isRead is
                                // recomputed from the new rows, so the dot and bold title go away.
                                if (!isRead) scope.launch {
                                    markMessageRead(mid, lang, rows, unread)
                                }
                            }
                            .padding(16.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Unread messages get a small primary-colored dot and a SemiBold
                            // title.
                            if (!isRead) {
                                Box(
                                    Modifier.size(7.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(c.primary)
                                )
                                Spacer(Modifier.width(6.dp))
                            }
                            Text(m.optString("title"), color = c.onSurface,
                                fontSize = 14.sp,
                                fontWeight = if (isRead) FontWeight.Normal
                                             else FontWeight.SemiBold)
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(m.optString("at"), color = c.onSurfaceVariant, fontSize = 11.sp)
                        // The body text is composed only for the expanded message.
                        if (expanded) {
                            Spacer(Modifier.height(8.dp))
                            Text(m.optString("body"), color = c.onSurface,
                                fontSize = 13.sp, lineHeight = 20.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shared by the initial load and both mark functions. It fetches on the IO dispatcher and then
 * writes both states from the caller's context, with unread set to 0 when the response has no
 * JSON.
 */
private suspend fun loadMessages(
    lang: String,
    rows: MutableState<List<JSONObject>>,
    unread: MutableState<Int>
) {
    val r = withContext(Dispatchers.IO) { Api.get("/api/app/messages?lang=$lang") }
    rows.value = items(r.json)
    unread.value = r.json?.optInt("unread") ?: 0
}
