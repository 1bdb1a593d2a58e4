/*
 * Subscribes to a formula with the selected spec and quantity one on the IO dispatcher, holding
 * buyBusy true during the request. Success toasts and bumps buyTick; failure toasts the server
 * message or a localized fallback.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun buyFormula(nav: Nav, lang: String, buyBusy: MutableState<Boolean>, brief: FormulaBrief, spec: MutableState<String>, buyTick: MutableState<Int>) {
    buyBusy.value = true
    val r: Api.Res = withContext(Dispatchers.IO) {
        Api.post(
            "/api/app/formula/subscribe",
            Api.body("code" to brief.code ,"spec" to spec.value,"quantity" to 1)
        )
    }
    buyBusy.value = false
    if ((r.ok && (r.json?.optBoolean("ok")) == true)) {
        nav.toast.invoke(L.get("subOk", lang))
        buyTick.value = buyTick.value + 1
    } else {
        // A 402 status or an INSUFFICIENT error code picks the insufficient text.
        val insufficient = r.status == 402 || r.json?.optString("error") == "INSUFFICIENT"
        val message: String = r.json?.optString("message") ?: ""
        nav.toast.invoke(message.ifEmpty { L.get(if (insufficient) "insufficient" else "loadFail", lang) })
    }
}
