/*
 * Places a simulated order off the main thread, with busy set meanwhile; success sets showOrder
 * false and increments tick.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitSimOrder(code: String, nav: Nav, busy: MutableState<Boolean>, id: String, side: String, qty: Int, price: Double, lang: String, showOrder: MutableState<Boolean>, tick: MutableState<Int>) {
    busy.value = true
    // Keeps digits only, so "sz000001" is sent as "000001".
    val digits = code.filter { it.isDigit() }
    // Only the sz check ignores case; the digit checks use the raw code, so "sh300750" maps to SH.
    val lower = code.lowercase()
    // codes prefixed with sz, 3 or 0 go to SZ, everything else to SH
    val market = if (lower.startsWith("sz") || code.startsWith("3") || code.startsWith("0")) "SZ" else "SH"
    val res = withContext(Dispatchers.IO) {
        placeSimOrder(id, side, market, digits, qty, price)
    }
    busy.value = false
    nav.toast(res.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) })
    if (res.ok && res.json?.optBoolean("ok") == true) {
        showOrder.value = false
        tick.value = tick.value + 1
    }
}
