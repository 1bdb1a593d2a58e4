/*
 * Shows a full-screen panel for one stock code with a title row, an optional note line and a body
 * that is a loading box, an empty-state box or a scrollable card. Local state holds the records,
 * series, note, loading flag and width choice, and the rest of the file reads and writes it. A
 * launched effect runs the loader whenever the code or language changes. The title row, note and
 * body each recompose from those state reads.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun HistoryHitsFullScreen(nav: Nav, lang: String, code: String, name: String, onClose: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val stockColors = LocalStockColors.current
    // The records, series, note, loading and width states are remembered per composition, so they
    // survive recomposition but are created fresh when this screen leaves and re-enters the tree.
    val records = remember { mutableStateOf(listOf<JSONObject>()) }
    val series = remember { mutableStateOf<Any?>(null) }
    val note = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val useFullWidth = remember { mutableStateOf(false) }
    // Keyed on code and lang, so changing either cancels the running load and starts a new one
    // with the current states.
    LaunchedEffect(code, lang) { historyHitsLoad(loading, code, lang, records, series, note) }
    // The width flag picks the picker list, either every value from 1 to 90 or the eight fixed
    // steps from 1 to 90.
    val pickerOptions = if (historyHitsWide(useFullWidth)) (1..90).toList() else listOf(1, 3, 5, 10, 20, 30, 60, 90)
    Column(
        modifier = Modifier.fillMaxSize().background(colors.background).padding(start = 12.dp, top = 10.dp, end = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty name falls back to the localized title, so the left slot never renders
            // blank.
            Text((if (name.isEmpty()) L.get("fHitTitle", lang) else name), color = colors.onBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // The 1 to 2.2 weights give this summary about two thirds of the row width left after
            // the close button, which is measured first.
            Text((L.get("fHitTitle", lang) + " · " + historyHitsRecords(records).size + " " + L.get("histRecords", lang) + " · " + L.get("chartZhint", lang)), color = colors.onSurfaceVariant, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(2.2f))
            // Clipping comes before background and clickable, so both the fill and the ripple keep
            // the 18dp rounded shape.
            Box(modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(colors.onSurface.copy(alpha = 0.08f)).clickable { onClose() }.padding(horizontal = 14.dp, vertical = 6.dp)) { Text("✕", color = colors.onBackground, fontSize = 15.sp) }
        }
        Spacer(Modifier.height(8.dp))
        // The note line is shown only when the note is non-empty, so an empty note takes no
        // vertical space.
        if (historyHitsNote(note).isNotEmpty()) Text(historyHitsNote(note), color = colors.onSurfaceVariant, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 2.dp, vertical = 6.dp), lineHeight = 17.sp)
        // Loading is checked before emptiness, so the empty-state box never shows while a load is
        // still running.
        if (historyHitsLoading(loading)) {
            LoadingBox(L.get("loading", lang))
        } else if (historyHitsRecords(records).isEmpty()) {
            StateBox(L.get("noData", lang))
        } else {
            Box(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopStart
            ) {
                CardBox {
                    historyHitsCardContent(lang, stockColors, pickerOptions, onClose, nav, series, records, useFullWidth)
                }
            }
        }
    }
}

/**
 * Each of these helpers returns the state's current value, and calling one during composition
 * subscribes the caller to that state.
 */
private fun historyHitsRecords(x: MutableState<List<JSONObject>>): List<JSONObject> = x.value
private fun historyHitsNote(x: MutableState<String>): String = x.value
private fun historyHitsLoading(x: MutableState<Boolean>): Boolean = x.value
private fun historyHitsWide(x: MutableState<Boolean>): Boolean = x.value

private suspend fun historyHitsLoad(
        loading: MutableState<Boolean>,
        code: String,
        lang: String,
        records: MutableState<List<JSONObject>>,
        series: MutableState<Any?>,
        note: MutableState<String>
) {
    // Each reset assigns a new value, so a second load on the same screen starts from no series,
    // no note and no records.
    loading.value = true
    series.value = null
    note.value = ""
    records.value = emptyList()
    // Loading is cleared last, after the record list is set, so the body switches straight to the
    // state that matches that list.
    loading.value = false
}

/**
 * Draws the inside of the card as a padded column with the centered chart hint. The other
 * parameters are passed through from the full-screen caller.
 */
@Composable
private fun historyHitsCardContent(
        lang: String,
        colors: StockColors,
        pickerOptions: List<Int>,
        onClose: () -> Unit,
        nav: Nav? = null,
        series: MutableState<Any?>,
        records: MutableState<List<JSONObject>>,
        useFullWidth: MutableState<Boolean>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
        Text(
                L.get("chartZhint", lang),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                modifier = Modifier.padding(top = 2.dp),
                textAlign = TextAlign.Center
        )
    }
}
