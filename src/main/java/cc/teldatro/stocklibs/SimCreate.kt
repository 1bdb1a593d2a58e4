/*
 * Creates a simulated account off the main thread, holding busy true meanwhile, and toasts the
 * reply.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createSim(nav: Nav, busy: MutableState<Boolean>, name: String, capital: Double, maxPos: Int, showNew: MutableState<Boolean>, tick: MutableState<Int>, lang: String) {
    busy.value = true
    val res = withContext(Dispatchers.IO) {
        createSimRequest(name, capital, maxPos)
    }
    busy.value = false
    // Success needs both the HTTP result and the JSON ok flag.
    if (res.ok && res.json?.optBoolean("ok") == true) {
        nav.toast(res.json?.optString("message").orEmpty())
        showNew.value = false
        tick.value = tick.value + 1
    } else {
        // An empty message falls back to the loadFail text for lang.
        nav.toast(res.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) })
    }
}
