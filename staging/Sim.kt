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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Loads the simulated portfolios and shows loading, failure and empty states, the portfolio list
// and the create-portfolio dialog.
@Composable
fun SimScreen(nav: Nav, lang: String, saveVersion: Int) {
    val colors = LocalStockColors.current
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var usedManual by remember { mutableStateOf(0) }
    var limit by remember { mutableStateOf<Int?>(null) }
    var limitHint by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    var showDialog by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }

    // Re-runs whenever the language changes, after an outside save bumps saveVersion, or when
    // retry is incremented by the retry button or a successful create.
    LaunchedEffect(lang, saveVersion, retry) {
        loading = true
        failed = false
        val r = withContext(Dispatchers.IO) { fetchSim(lang) }
        val j = r.json
        // A response counts as success only when the transport succeeded, the body parsed and the
        // body's own "ok" flag is true; anything else shows the failure state and leaves the
        // earlier rows, counts and limit as they were.
        if (r.ok && j != null && j.optBoolean("ok")) {
            rows = items(j, "portfolios")
            usedManual = j.optInt("used_manual")
            // A JSON null limit means no cap on manual portfolios; optInt alone would turn null
            // into 0 and block creation.
            limit = if (j.isNull("limit")) null else j.optInt("limit")
            limitHint = j.optString("limit_hint") ?: ""
        } else failed = true
        loading = false
    }

    Column(Modifier.fillMaxSize()) {
        when {
            loading -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { LoadingBox(L.get("loading", lang)) }
            failed -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ }
            }
            rows.isEmpty() -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                StateBox(L.get("empty", lang))
            }
            else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // With a limit of 3, creation stays open while usedManual is 0, 1 or 2 and closes
                // at 3. The null check on limit comes first, so the !! is never reached on null.
                val canNew = limit == null || usedManual < limit!!
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    OutlinedButton(onClick = { showDialog = true }, enabled = !saving && canNew,
                        modifier = Modifier.fillMaxWidth()) { Text(L.get("simNew", lang)) }
                }
                // The server's own hint wins; the localized default is used only when the server
                // sent an empty string.
                if (!canNew) Text(limitHint.ifEmpty { L.get("simLimitHint", lang) },
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
                CardBox(Modifier.padding(top = 12.dp)) {
                    rows.forEachIndexed { i, s ->
                        if (i > 0) ThinDivider()
                        val pnl = numOf(s, "pnl_pct")
                        // The click lambda is keyed on nav and the row object, so a reload that
                        // supplies new JSONObjects builds fresh lambdas carrying the new id and
                        // name.
                        val go = remember(nav, s) { { nav.push(Page.SimDetail(s.optInt("id").toString(), s.optString("name"))) } }
                        Column(Modifier.fillMaxWidth().clickable { go() }.padding(16.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(s.optString("name"), fontSize = 15.sp, fontWeight = FontWeight.Medium,
                                    color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                                // Only kind "formula" gets the star badge; every other kind,
                                // including a missing one, shows the pencil.
                                Text(if (s.optString("kind") == "formula") "★" else "✎", fontSize = 11.sp,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.clip(RoundedCornerShape(4.dp))
                                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f))
                                        .padding(horizontal = 5.dp, vertical = 1.dp))
                            }
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.Bottom) {
                                Text(fmtNum(numOf(s, "equity")), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onSurface)
                                Spacer(Modifier.width(10.dp))
                                Text(fmtPct(pnl), fontSize = 13.sp, color = pctColor(pnl, colors),
                                    modifier = Modifier.padding(bottom = 2.dp))
                                Spacer(Modifier.weight(1f))
                                // Cash is formatted with 0 decimals, while equity uses fmtNum's
                                // default precision.
                                Text(L.get("positionsCount", lang) + " " + s.optInt("positions")
                                    + "   " + L.get("cash", lang) + " " + fmtNum(numOf(s, "cash"), 0),
                                    fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    if (showDialog) {
        // Dismissal is ignored while a create request is in flight, so the dialog cannot close
        // under a pending save.
        NewPortfolioDialog(lang, saving, onDismiss = { if (!saving) showDialog = false },
            onCreate = { name, pct, count -> scope.launch {
                saving = true
                val r = withContext(Dispatchers.IO) { createSim(lang, name, pct, count) }
                val jr = r.json
                // saving is cleared before the result is checked, so the button and dialog unlock
                // on every outcome, including failure.
                saving = false
                when {
                    jr != null && jr.optBoolean("ok") -> {
                        // Closing the dialog and bumping retry reloads the list, which brings the
                        // new portfolio and the updated usedManual count.
                        showDialog = false; retry++
                        API.toast(L.get("simCreated", lang))
                    }
                    // need_key and limit_reached leave the dialog open so the user can read the
                    // toast and retry; a null body or any other error falls through to the generic
                    // load-failure toast.
                    jr != null && jr.optString("error") == "need_key" ->
                        API.toast(L.get("simNeedKey", lang))
                    jr != null && jr.optString("error") == "limit_reached" ->
                        API.toast((jr.optString("detail").ifEmpty { L.get("simLimitHint", lang) }))
                    else -> API.toast(L.get("loadFail", lang))
                }
            } })
    }
}
