/*
 * Sends the old and new passwords on the IO dispatcher and reports the result through the caller's
 * Compose states. It clears err and ok first, so only the new outcome shows.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 修改密码：
 *  POST /api/app/password，body {old_password,new_password,new_password2}。
 *  成功清空三栏。 */
suspend fun changePassword(
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    ok: MutableState<String>,
    old: MutableState<String>,
    nw: MutableState<String>,
    again: MutableState<String>,
    lang: String,
) {
    busy.value = true
    err.value = ""
    ok.value = ""
    val res = withContext(Dispatchers.IO) {
        Api.post(
            "/api/app/password",
            Api.body(
                "old_password" to old.value,
                "new_password" to nw.value,
                "new_password2" to again.value,
            ),
        )
    }
    busy.value = false
    // Success needs both res.ok and ok=true in the JSON. Anything else, including a missing body,
    // goes to err as the server message, or as the localized loadFail text when that message is
    // empty.
    if (res.ok && res.json?.optBoolean("ok") == true) {
        ok.value = res.json?.optString("message").orEmpty().ifEmpty { L.get("pwdOk", lang) }
        old.value = ""
        nw.value = ""
        again.value = ""
    } else {
        err.value = res.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }
    }
}
