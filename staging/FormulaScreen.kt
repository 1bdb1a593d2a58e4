/*
 * Thin read and write wrappers around Compose MutableState, small handlers for the formula payment
 * flow, and a composable for a formula the user cannot open yet. The handlers share the order,
 * pending and page states: a click either calls nav.manualPay or launches confirmPayment in the
 * caller's scope, launchPay runs payFormulaCoroutine the same way, and onPayDone clears the order,
 * shows a toast and advances page. The locked screen reads a nested "formula" object from the
 * response, builds a title and body with fallbacks, and draws a header card followed by a CardBox.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each wrapper only reads or assigns .value, so a write through a setter reaches every reader of
 * the same state object.
 */
fun readFormula(state: MutableState<JSONObject>): JSONObject = state.value
private fun readPlan(state: MutableState<String>): String = state.value
fun readFormulaMap(state: MutableState<Map<String, JSONObject>>): Map<String, JSONObject> = state.value
fun readFlag(state: MutableState<Boolean>): Boolean = state.value
fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCount(state: MutableState<Int>): Int = state.value
private fun setCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun readSelected(state: MutableState<JSONObject>): JSONObject = state.value
fun readTitle(state: MutableState<String>): String = state.value
private fun readOpen(state: MutableState<Boolean>): Boolean = state.value
fun setOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readPage(state: MutableState<Int>): Int = state.value
fun setPage(state: MutableState<Int>, value: Int) { state.value = value }
private fun readOrder(state: MutableState<PayOrder?>): PayOrder? = state.value
private fun readItems(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun readIndex(state: MutableState<Int>): Int = state.value
private fun setIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun readSelectedIndex(state: MutableState<Int>): Int = state.value
private fun setSelectedIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun readFilteredItems(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun readDetail(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun readSearchText(state: MutableState<String>): String = state.value
private fun readPending(state: MutableState<Int>): Int = state.value
private fun setPending(state: MutableState<Int>, value: Int) { state.value = value }
private fun readLabel(state: MutableState<String?>): String? = state.value

private fun selectText(value: String, searchText: MutableState<String>) {
    setText(searchText, value)
}
private fun launchPay(scope: CoroutineScope, nav: Nav, s: String, order: MutableState<PayOrder?>, brief: FormulaBrief, pending: MutableState<Int>, page: MutableState<Int>) {
                // The coroutine runs in the caller's scope, so this returns at once and the
                // coroutine stops when that scope is cancelled.
                scope.launch {
                    payFormulaCoroutine(nav, s, order, brief, pending, page)
                }
            }
private fun onPayClicked(locked: Boolean, nav: Nav, scope: CoroutineScope, brief: FormulaBrief, order: MutableState<PayOrder?>, pending: MutableState<Int>, page: MutableState<Int>, desc: String) {
                // When locked is true the payment path is skipped entirely and nothing is
                // launched.
                if (locked) {
                    nav.manualPay()
                } else {
                    scope.launch { confirmPayment(brief, nav, order, pending, page, desc) }
                }
            }
private fun onPayDone(nav: Nav, s: String, order: MutableState<PayOrder?>, page: MutableState<Int>) {
                // The order is cleared before the toast and the page change.
                setOrder(order, null)
                nav.toast(L.get("payDone", s))
                // The page is read and then written back plus one, so each completed payment moves
                // it by exactly one, for example from 2 to 3.
                setPage(page, readPage(page) + 1)
            }

// Without an access title or body, falls back to the required plan and the response message.
@Composable private fun LockedFormulaScreen(nav: Nav, s: String, brief: FormulaBrief, formula: JSONObject) {
    val cs = MaterialTheme.colorScheme
    // If the response has no "formula" object, json is null and both the title and the body use
    // their fallbacks.
    val json = formula.optJSONObject("formula")
    // optString gives an empty string for a missing key, and takeIf turns both that empty string
    // and a null into null. A missing access_title therefore produces "<required_plan> ·
    // <memberOnlyTitle text>".
    val title = json?.optString("access_title").takeIf { !it.isNullOrEmpty() }
        ?: "${formula.optString("required_plan")} · ${L.get("memberOnlyTitle", s)}"
    // An empty access_body falls back to the top-level "message", which can itself be empty.
    val text = json?.optString("access_body").takeIf { !it.isNullOrEmpty() }
        ?: formula.optString("message")
    // Scrolling is applied before padding, so the 16dp inset scrolls together with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // Clip comes before background so the surface colour takes the 18dp rounded shape. The
        // padding comes after, so the 22dp inset sits inside the coloured area.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(cs.surface).padding(22.dp)) {
            Text(brief.name, color = cs.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The spacer is added only with a description, so an empty desc leaves no 8dp gap
            // under the name.
            if (brief.desc.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(brief.desc, color = cs.onSurfaceVariant, fontSize = 13.sp, lineHeight = 20.sp) }
        }
        Spacer(Modifier.height(14.dp))
        CardBox { lockedCardBody(cs, title, text, nav, s) }
        Spacer(Modifier.height(48.dp))
    }
}
