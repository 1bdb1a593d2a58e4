/*
 * Redeems the trimmed code on the IO dispatcher. It raises busy for the request and clears err and
 * ok first, so only the new outcome shows.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 兑换码：
 *  POST /api/app/redeem，body {code}。成功后触发热刷新。 */
suspend fun redeemCode(
    nav: Nav,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    ok: MutableState<String>,
    code: MutableState<String>,
    lang: String,
) {
    busy.value = true
    err.value = ""
    ok.value = ""
    val res = withContext(Dispatchers.IO) {
        Api.post("/api/app/redeem", Api.body("code" to code.value.trim()))
    }
    busy.value = false
    if (res.ok && res.json?.optBoolean("ok") == true) {
        ok.value = res.json?.optString("message").orEmpty().ifEmpty { L.get("redeemOk", lang) }
        // On success nav.loginChanged() is called. The code field keeps what was entered, unlike
        // the password fields, which are emptied.
        nav.loginChanged()
    } else {
        err.value = res.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }
    }
}
