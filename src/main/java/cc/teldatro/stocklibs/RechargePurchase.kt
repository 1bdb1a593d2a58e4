/*
 * Posts pts as the package field to the points recharge endpoint.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun rechargePurchase(pts: Int): Api.Res {
  return Api.post("/api/app/points/recharge", Api.body("package" to pts))
}

/**
 * Requests a recharge of pts points and, on success, stores the resulting order in pending for
 * confirmation.
 */
internal suspend fun rechargePurchase(
    pts: Int,
    lang: String,
    bonus: Int,
    price: Double,
    nav: Nav,
    busy: MutableState<Boolean>,
    pending: MutableState<PayOrder?>,
) {
    busy.value = true
    val res = withContext(Dispatchers.IO) { rechargePurchase(pts) }
    busy.value = false
    val j = res.json
    // Fails on transport error, unparsable body, or a response whose ok flag is false or absent.
    if (!res.ok || j == null || !j.optBoolean("ok")) {
        // Fall back to a generic message when the server gives none
        nav.toast(j?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) })
        return
    }
    val item = L.get("pointsBalance", lang) +
        (if (bonus > 0) " (+$bonus)" else "")
    pending.value = payOrderOf(j, "$pts $item", String.format("¥%.2f", price))
}
