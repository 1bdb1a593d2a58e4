/*
 * Lets the user type a stock search, waits for typing to pause, runs searchRequest on the IO
 * dispatcher and lists the results as rows that open a stock page through Nav.push. The remembered
 * query, rows and isSearching state link the text field, the LaunchedEffect keyed on query and the
 * when block that picks loading, hint, empty or list content. Two private helpers turn a quote
 * JSON object into a label and a colour.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Carries the current page plus push and pop callbacks; SearchScreen uses only push.
 */
data class Nav(
    val current: Page,
    val push: (Page) -> Unit,
    val pop: () -> Unit,
)

/**
 * Anything that is not a JSONObject, or whose "value" is missing or not numeric (optDouble gives
 * NaN), yields "—".
 */
private fun quoteLabel(quote: Any?): String {
    val obj = quote as? JSONObject ?: return "—"
    val sign = sign(obj)
    val value = obj.optDouble("value")
    if (value.isNaN()) return "—"
    return if (sign > 0) fmt(value) else "$sign${fmt(value)}"
}

/**
 * A sign of 1 maps to Quote_Up, -1 to Quote_Down, and every other result, or a non-JSONObject, to
 * Quote_Flat.
 */
private fun quoteColor(quote: Any?): Color {
    val obj = quote as? JSONObject ?: return Quote_Flat
    return when (sign(obj)) {
        1 -> Quote_Up
        -1 -> Quote_Down
        else -> Quote_Flat
    }
}

@Composable
fun SearchScreen(nav: Nav, lang: String) {
    val scheme = MaterialTheme.colorScheme

    var query by remember { mutableStateOf("") }
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }

    // Each change to query cancels the running effect, so the delay acts as a debounce. Typing "a"
    // then "ab" within 320 ms cancels the "a" run during its delay, and only "ab" is searched.
    LaunchedEffect(query) {
        // Trimming means a whitespace-only query clears rows without any request.
        val q = query.trim()
        if (q.isEmpty()) {
            rows = emptyList()
            return@LaunchedEffect
        }
        // Debounce typing before querying
        delay(320)
        isSearching = true
        // If query changes while this call runs, the coroutine is cancelled before rows is
        // assigned, so stale results from an older query are not shown.
        val res = withContext(Dispatchers.IO) { searchRequest(q, lang) }
        rows = res.json.items()
        isSearching = false
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            placeholder = { Text(L.get("searchHint", lang)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Search),
            singleLine = true,
        )

        // Branch order matters: the loading state wins even over a blank query, and the empty
        // message shows only for a non-blank query with no rows.
        when {
            isSearching -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                LoadingBox(L.get("loading", lang))
            }
            query.isBlank() -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                StateBox(L.get("searchHint", lang))
            }
            rows.isEmpty() -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                StateBox(L.get("empty", lang))
            }
            else -> Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                CardBox {
                    rows.forEachIndexed { index, row ->
                        if (index > 0) ThinDivider()
                        // Search rows show no trailing value, and the subtitle joins market and
                        // symbol with no separator, so market "X" and symbol "123" read "X123".
                        QuoteRow(
                            title = row.optString("name"),
                            subtitle = row.optString("market") + row.optString("symbol"),
                            trailing = "",
                            trailingColor = null,
                            lang = lang,
                            onClick = {
                                nav.push(Page.Stock(row.optString("market"), row.optString("symbol"), row.optString("name")))
                            },
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text("", color = scheme.onSurfaceVariant)
    }
}
