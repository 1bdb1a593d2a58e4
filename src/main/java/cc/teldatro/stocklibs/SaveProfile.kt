/*
 * Saves the trimmed nickname on the IO dispatcher, using the same busy, err and ok flow as the
 * other account forms.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 保存昵称：
 *  POST /api/app/profile，body {nickname}。成功触发热刷新（loginChanged）。 */
suspend fun saveProfile(
    nav: Nav,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    ok: MutableState<String>,
    nick: MutableState<String>,
    lang: String,
) {
    busy.value = true
    err.value = ""
    ok.value = ""
    val res = withContext(Dispatchers.IO) {
        Api.post("/api/app/profile", Api.body("nickname" to nick.value.trim()))
    }
    busy.value = false
    // Both HTTP success and ok=true in the JSON are required. An empty server message falls back
    // to the localized profileOk or loadFail text.
    if (res.ok && res.json?.optBoolean("ok") == true) {
        ok.value = res.json?.optString("message").orEmpty().ifEmpty { L.get("profileOk", lang) }
        nav.loginChanged()    // 昵称变了 → 刷新登录信息
    } else {
        err.value = res.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }
    }
}
