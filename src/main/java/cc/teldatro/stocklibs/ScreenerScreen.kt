/*
 * Builds the stock screener page, which loads server data for presets, saved formulas and quota,
 * then lets the user run formula searches and browse the hits. Every piece of state is remembered
 * Compose state owned by ScreenerScreen, and the layout re-renders from it. A run can start from a
 * preset tile or from the editor's Run button, and both paths go through run(), which sets
 * running, scrolls to the results and then replaces the hit list. Saved-formula tiles and AI
 * generation only write into the formula field, and the user must still press Run. resultsY and
 * formulaY are recorded during layout and must be measured before the scroll calls can land on the
 * right place.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 选股·条件筛选:预设 + 我的公式模板(可点回填)+ 公式编辑框 + AI 生成。
 */
@Composable
fun ScreenerScreen(nav: Nav, lang: String) {
    val cs = MaterialTheme.colorScheme
    val colors = LocalStockColors.current
    val scope = rememberCoroutineScope()

    // Holds the response only when its "ok" flag is true; null selects the failure branch with a
    // retry button below.
    var meta by remember { mutableStateOf<JSONObject?>(null) }   // 壳子数据
    var loading by remember { mutableStateOf(true) }
    var formula by remember { mutableStateOf("") }
    // False means the request carries no "as" key, so asOf is ignored even if the user typed
    // something.
    var useDate by remember { mutableStateOf(false) }            // 关=最新交易日(不传 as)
    var asOf by remember { mutableStateOf("") }
    var running by remember { mutableStateOf(false) }
    var hits by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var totalHits by remember { mutableStateOf(0) }
    var scanned by remember { mutableStateOf(0) }
    var notice by remember { mutableStateOf("") }                // 错误/提示
    // Separates "never searched" from "searched and got zero rows", because both leave hits empty.
    var ranOnce by remember { mutableStateOf(false) }
    var aiText by remember { mutableStateOf("") }
    var aiBusy by remember { mutableStateOf(false) }
    // 运行前把结果区滚到视口靠上。
    val scroll = rememberScrollState()
    // Vertical offsets of the results box and the formula card relative to their parent, rewritten
    // on every layout. They stay 0 until the first layout, so an earlier scroll goes to the top.
    var resultsY by remember { mutableStateOf(0f) }
    var formulaY by remember { mutableStateOf(0f) }

    // Read on each composition and used as an effect key, so a login change seen on recomposition
    // reloads the data for the new account.
    val loggedIn = Api.loggedIn

    // 加载壳子(预设/我的公式/配额)。
    suspend fun loadMeta() {
        // The spinner branch covers the whole page while this is true, so the old meta is hidden
        // even though it is only replaced after the request.
        loading = true
        val r = withContext(Dispatchers.IO) { Api.get("/api/app/screener?lang=$lang") }
        // Any response without ok=true, including one with no JSON body, sets meta to null and
        // shows the retry state.
        val j = r.json; meta = if (j != null && j.optBoolean("ok")) j else null
        loading = false
    }

    // Restarts whenever lang or loggedIn changes, and the running load is cancelled first.
    LaunchedEffect(lang, loggedIn) {
        loadMeta()
    }

    fun run(body: JSONObject) {
        // Ignores new requests while running is set, which also greys out the Run button and shows
        // the spinner in the results card.
        if (running) return
        scope.launch {
            running = true; notice = ""
            // The scroll to the results box happens before the network call so the spinner is
            // visible while waiting. Any failure of the animation is swallowed so the search still
            // goes out.
            nav.toast(L.get("scrRunning", lang))
            // 先滚到结果区,再发请求。
            try { scroll.animateScrollTo(resultsY.toInt().coerceAtLeast(0)) } catch (_: Throwable) { }
            val res = withContext(Dispatchers.IO) { FeatureApi.screenerSearch(body, lang) }
            val j = res.json
            // Success needs both a transport-level ok and "ok" in the body; totalHits and scanned
            // come from the body and default to 0 when absent.
            if (res.ok && j != null && j.optBoolean("ok")) {
                hits = items(j, "hits"); totalHits = j.optInt("totalHits"); scanned = j.optInt("scanned"); ranOnce = true
            } else {
                hits = emptyList(); ranOnce = true
                // The server's "message" is shown when present, otherwise the generic load-failure
                // text; ranOnce is still set, so the card shows the no-hits state under the
                // notice.
                notice = j?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }
            }
            // Cleared on both branches, which re-enables Run and the preset tiles.
            running = false
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        when {
            // Loading wins over meta, so a reload after a login change shows the spinner, not
            // stale presets.
            loading -> Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
                LoadingBox(L.get("loading", lang))
            }
            meta == null -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) {
                scope.launch { loadMeta() }
            }
            else -> {
                // meta is non-null in this branch of the when.
                val m = meta!!
                Column(Modifier.fillMaxWidth().background(cs.surface).padding(16.dp)) {
                    Text(L.get("scrHint", lang), color = cs.onSurfaceVariant, fontSize = 13.sp, lineHeight = 20.sp)
                    val q = m.optJSONObject("quota")
                    if (q != null) {
                        // -1 is the fallback for a missing field. If either value is negative the
                        // line reads unlimited; remaining 3 and limit 10 render as "3 / 10" plus
                        // the times label.
                        val rem = q.optInt("remaining", -1); val lim = q.optInt("limit", -1)
                        Spacer(Modifier.height(8.dp))
                        Text(L.get("scrQuota", lang) + " " +
                            if (rem < 0 || lim < 0) L.get("scrUnlimited", lang)
                            else "$rem / $lim " + L.get("scrQuotaTimes", lang),
                            color = cs.primary, fontSize = 12.sp)
                    }
                }
                // 预设(点选即运行)
                val presets = items(m, "presets")
                if (presets.isNotEmpty()) {
                    SectionTitle(L.get("scrPresets", lang))
                    CardBox {
                        Column(Modifier.fillMaxWidth().padding(12.dp)) {
                            // Tapping a preset runs its formula at once with no "as" date and
                            // leaves the editor text unchanged.
                            presets.forEach { p ->
                                Box(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(10.dp))
                                    .background(cs.surfaceVariant)
                                    .clickable { run(JSONObject().put("formula", p.optString("formula"))) }
                                    .padding(horizontal = 12.dp, vertical = 11.dp)) {
                                    Text(p.optString("name"), color = cs.onSurface, fontSize = 13.sp, maxLines = 1)
                                }
                            }
                        }
                    }
                }

                // 选股结果(紧跟预设之下,点行进入个股)
                Box(Modifier.fillMaxWidth().onGloballyPositioned { c -> resultsY = c.positionInParent().y }) {
                    // The surrounding Box reports resultsY, so the notice line is the first thing
                    // the run() scroll brings into view.
                    Column(Modifier.fillMaxWidth()) {
                        if (notice.isNotEmpty()) Text(notice, Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = cs.primary, fontSize = 12.sp, lineHeight = 18.sp)
                        // The total appears in the title only after a run. Before that the title
                        // has no count.
                        SectionTitle(L.get("scrHits", lang) +
                            if (ranOnce) " · $totalHits" else "") {
                            // Shows rows returned over symbols scanned, for example 20 returned
                            // from 4800 scanned reads "20 / 4800", and it is hidden when there are
                            // no rows.
                            if (hits.isNotEmpty()) Text("${hits.size} / $scanned " + L.get("scrScanned", lang),
                                color = cs.onSurfaceVariant, fontSize = 11.sp)
                        }
                        CardBox {
                            // The order of these checks matters: running hides old rows during a
                            // new search, and !ranOnce comes before the empty check so the first
                            // view shows the prompt, not "no hits".
                            when {
                                running -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                                    LoadingBox(L.get("scrRunning", lang)) }
                                !ranOnce -> Box(Modifier.fillMaxWidth()) { StateBox(L.get("scrEmpty", lang)) }
                                hits.isEmpty() -> Box(Modifier.fillMaxWidth()) { StateBox(L.get("scrNoHits", lang)) }
                                else -> hits.forEachIndexed { i, h ->
                                    if (i > 0) ThinDivider()
                                    // market and symbol are joined with no separator for the
                                    // subtitle, and margin == 1 adds the "R" tag. Tapping a row
                                    // opens the stock page with the same three fields.
                                    QuoteRow(name = h.optString("name"), sub = h.optString("market") + h.optString("symbol"),
                                        value = fmtNum(numOf(h, "close")), pct = numOf(h, "pct"), lang = lang,
                                        primaryTag = if (h.optInt("margin") == 1) "R" else null,
                                        onClick = { nav.push(Page.Stock(h.optString("market"), h.optString("symbol"), h.optString("name"))) }) }
                            }
                        }
                    }
                }

                // 我的公式模板(可点 → 回填公式框)
                val mine = items(m, "my_formulas")
                if (mine.isNotEmpty()) {
                    SectionTitle(L.get("scrMine", lang) + " · " + mine.size)
                    CardBox {
                        Column(Modifier.fillMaxWidth().padding(12.dp)) {
                            // Two tiles per row: five saved formulas give rows of 2, 2 and 1.
                            mine.chunked(2).forEach { row ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // A tap replaces the editor text with the template and sets a
                                    // notice, but it does not run the search.
                                    row.forEach { f ->
                                        Box(Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(cs.surfaceVariant)
                                            .clickable { formula = f.optString("formula")
                                                notice = L.get("scrFilled", lang) }
                                            .padding(horizontal = 12.dp, vertical = 11.dp),
                                            contentAlignment = Alignment.CenterStart) {
                                            Text(f.optString("name"), color = cs.onSurface, fontSize = 13.sp, maxLines = 1)
                                        }
                                    }
                                    // Pads a lone last tile with an empty weighted slot so it
                                    // stays half width and does not stretch.
                                    if (row.size == 1) Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }

                // 公式编辑区
                SectionTitle(L.get("scrFormula", lang))
                // Records formulaY so the AI-generation path can scroll back to this card after
                // filling it.
                CardBox(modifier = Modifier.onGloballyPositioned { c -> formulaY = c.positionInParent().y }) {
                    Column(Modifier.fillMaxWidth().padding(14.dp)) {
                        OutlinedTextField(value = formula, onValueChange = { formula = it },
                            modifier = Modifier.fillMaxWidth(), placeholder = { Text(L.get("scrFormula", lang)) },
                            minLines = 3)
                        Spacer(Modifier.height(10.dp))
                        // 日期:关=最新交易日;开=指定日期(打开日期框)。
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(L.get("scrWhen", lang), color = cs.onSurfaceVariant, fontSize = 12.sp)
                            Spacer(Modifier.width(8.dp))
                            // Two mutually exclusive chips: the one whose value equals useDate is
                            // highlighted, and tapping sets useDate to that value.
                            listOf(false to L.get("scrAsLatest", lang), true to L.get("scrAsDate", lang))
                                .forEach { (dated, label) ->
                                    val sel = useDate == dated
                                    Box(Modifier.padding(end = 6.dp).clip(RoundedCornerShape(8.dp))
                                        .background(if (sel) cs.primary.copy(0.16f) else cs.surfaceVariant)
                                        .clickable { useDate = dated }.padding(horizontal = 10.dp, vertical = 6.dp)) {
                                        Text(label, color = if (sel) cs.primary else cs.onSurfaceVariant, fontSize = 12.sp)
                                    }
                                }
                        }
                        if (useDate) {
                            Spacer(Modifier.height(8.dp))
                            // Input is capped at 10 characters. Nothing here checks its format;
                            // the length test at send time is the only gate.
                            OutlinedTextField(value = asOf, onValueChange = { asOf = it.take(10) },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text(L.get("scrAsDate", lang)) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                                singleLine = true)
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The payload always carries the trimmed formula. "as" is added only
                            // when the date chip is on and asOf has at least 8 characters, so
                            // shorter input silently falls back to the latest trading day.
                            Button(onClick = {
                                val payload = JSONObject().put("formula", formula.trim())
                                if (useDate && asOf.length >= 8) payload.put("as", asOf.trim())   // 关=不传 as=最新交易日
                                run(payload)
                            }, enabled = !running && formula.trim().isNotEmpty()) {
                                // Run stays disabled while a search is in flight or the trimmed
                                // formula is empty, and the label switches to the running text.
                                Text(L.get(if (running) "scrRunning" else "scrRun", lang)) }
                            Spacer(Modifier.weight(1f))
                            if (running) Text(L.get("loading", lang), color = cs.onSurfaceVariant, fontSize = 12.sp)
                        }
                        // can_custom defaults to true when missing. When it is false the server's
                        // custom_message, or the upgrade text, appears with a button to the
                        // membership page.
                        if (!m.optBoolean("can_custom", true)) {
                            Spacer(Modifier.height(10.dp))
                            Text(m.optString("custom_message").ifEmpty { L.get("scrNeedUpgrade", lang) },
                                color = colors.down, fontSize = 12.sp)
                            Spacer(Modifier.height(8.dp))
                            OutlinedButton(onClick = { nav.push(Page.Member) }) {
                                Text(L.get("scrUpgrade", lang)) }
                        } else if (!m.optBoolean("logged_in")) { Spacer(Modifier.height(10.dp))
                            Text(L.get("scrNeedLogin", lang), color = cs.onSurfaceVariant, fontSize = 12.sp) }
                    }
                }

                // AI 生成公式
                SectionTitle("✦ " + L.get("scrAiTitle", lang))
                CardBox {
                    Column(Modifier.fillMaxWidth().padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The prompt is capped at 300 characters.
                            OutlinedTextField(value = aiText, onValueChange = { aiText = it.take(300) },
                                modifier = Modifier.weight(1f), placeholder = { Text(L.get("scrAiTitle", lang)) },
                                singleLine = true)
                            Spacer(Modifier.width(8.dp))
                            // The button is disabled while aiBusy is set or the prompt is blank,
                            // which is the only guard against overlapping generate calls.
                            Button(onClick = {
                                scope.launch { aiBusy = true
                                    val res = withContext(Dispatchers.IO) { FeatureApi.screenerGenerate(aiText, lang) }
                                    val j = res.json
                                    // Success replaces the editor text, clears the prompt and
                                    // prefers the server's "hint" as the notice.
                                    if (j != null && j.optBoolean("ok")) {
                                        formula = j.optString("formula"); aiText = ""
                                        notice = j.optString("hint")
                                        // Without a hint the notice is built from counts: nodes 4
                                        // and maxPerMin 5 give the filled text, "4" with the nodes
                                        // label, then the per-minute label with "5".
                                        if (notice.isEmpty()) notice = L.get("scrAiFilled", lang) +
                                            " · " + j.optInt("nodes") + " " + L.get("scrAiNodes", lang) +
                                            " · " + L.get("scrAiMaxPer", lang) + " " + j.optInt("maxPerMin")
                                        // 填入后滚到公式编辑区
                                        try { scroll.animateScrollTo(formulaY.toInt().coerceAtLeast(0)) } catch (_: Throwable) { }
                                    } else notice = j?.optString("ai_err").orEmpty().ifEmpty {
                                        // On failure "ai_err" is shown if non-empty, otherwise the
                                        // failure label followed by any "hint".
                                        L.get("scrAiFail", lang) + (j?.optString("hint") ?: "") }
                                    // aiBusy is reset after either branch, so the button comes
                                    // back even when generation fails.
                                    aiBusy = false } }, enabled = !aiBusy && aiText.isNotBlank()) {
                                Text(L.get(if (aiBusy) "loading" else "scrAiRun", lang)) }
                        }
                        // Repeats the login hint under the AI box, based on the same logged_in
                        // flag as the editor.
                        if (!m.optBoolean("logged_in")) { Spacer(Modifier.height(8.dp))
                            Text(L.get("scrNeedLogin", lang), color = cs.onSurfaceVariant, fontSize = 12.sp) }
                    }
                }
                // Bottom padding so the AI card is not flush with the end of the scroll area.
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}
