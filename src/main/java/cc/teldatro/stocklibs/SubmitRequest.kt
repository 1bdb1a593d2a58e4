/*
 * Sends one account request picked by the current tab (register, password reset or login) and
 * returns the resulting Api.Res.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

/**
 * key names the body field that carries identifier; the state holders are only read, never
 * written.
 */
internal suspend fun submitRequest(
    key: String,
    identifier: String,
    tab: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    nickname: MutableState<String>,
    byPwd: MutableState<Boolean>
): Api.Res {
    // Any tab other than "up" or "forgot" is treated as login, where byPwd picks password or code.
    // Codes and nickname are trimmed, the password is sent as typed.
    return when (tab.value) {
        "up" -> Api.post("/api/app/register", Api.body(
            key to identifier, "code" to code.value.trim(),
            "password" to password.value, "nickname" to nickname.value.trim()
        ))
        "forgot" -> Api.post("/api/app/forgot/reset", Api.body(
            key to identifier, "code" to code.value.trim(), "password" to password.value
        ))
        else -> if (byPwd.value) Api.post("/api/app/login", Api.body(
            key to identifier, "password" to password.value
        )) else Api.post("/api/app/login", Api.body(
            key to identifier, "code" to code.value.trim()
        ))
    }
}
