/*
 * Renders one screen that signs a user in, registers a new account or resets a password, switching
 * between these through the mode state. All input and feedback lives in remembered state declared
 * at the top. The derived flags needCode, needPwd and scene decide which fields appear and what
 * sendCode asks the server for. sendCode and submit check the input locally, then run Api.post on
 * Dispatchers.IO inside the screen's coroutine scope, setting busy around the call and writing the
 * server message, or a localized fallback, into err or okMsg. A successful sign-in or registration
 * ends in finish, and LabeledField draws every text input.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Login — unified "Sign in / Sign up / Reset password" + phone-or-email + password or SMS code. */
@Composable
fun LoginScreen(nav: Nav, lang: String) {
    val cs = MaterialTheme.colorScheme
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mode = remember { mutableStateOf("in") }     // "in" | "up" | "forgot"
    val byPwd = remember { mutableStateOf(false) }   // sign-in: password vs SMS code
    val account = remember { mutableStateOf("") }
    val nick = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val pwd = remember { mutableStateOf("") }
    // Consent starts ticked, so submit blocks registration only after the user unticks the box.
    val agree = remember { mutableStateOf(true) }
    val showPwd = remember { mutableStateOf(false) }
    // While busy is true, the submit and send-code buttons are disabled and the submit label
    // becomes a spinner; every completed path through sendCode and submit sets it back to false.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val okMsg = remember { mutableStateOf("") }
    // Seconds left before another code may be requested; 0 enables the send button.
    val cooldown = remember { mutableStateOf(0) }

    // auth by phone (SMS, +86); email is the other path
    val phone = "phone" == "phone"
    // In sign-in mode exactly one of needCode and needPwd is true, chosen by byPwd; in "up" and
    // "forgot" both are true, because registration and reset each send a code and a password.
    val needCode = mode.value != "in" || !byPwd.value
    val needPwd = mode.value != "in" || byPwd.value
    // Scene value sent with a code request, e.g. mode "forgot" gives "reset".
    val scene = when (mode.value) { "up" -> "register"; "forgot" -> "reset"; else -> "login" }

    // ticking send-code cooldown
    LaunchedEffect(cooldown.value) {
        // The effect is keyed on the value, so each decrement restarts it: 60, wait one second,
        // 59, and so on down to 0, where the body does nothing and the countdown stops.
        if (cooldown.value > 0) { delay(1000); cooldown.value = cooldown.value - 1 }
    }

    // field validity — phone numbers are +86 only
    fun clean(s: String) = s.replace(" ", "").replace("-", "").trim()
    // Example: "+86 139-1234-5678" is cleaned to "+8613912345678", loses its prefix to
    // "13912345678", then passes the check: 11 digits, starting with 1, then a digit from 3 to 9.
    fun phoneOk() = clean(account.value).removePrefix("+86").matches(Regex("^1[3-9]\\d{9}$"))
    fun acctOk() = if (phone) phoneOk() else account.value.trim().contains("@")
    // The identifier sent to the server, with the +86 prefix removed for phone numbers.
    fun acctFor() = if (phone) clean(account.value).removePrefix("+86") else account.value.trim()

    // Stores the token on Api before telling nav that login changed, then pops this screen and
    // shows a toast.
    fun finish(token: String) {
        Api.token = token; nav.loginChanged(); nav.pop()
        nav.toast(L.get("done", lang))
    }

    // Clears both messages so old feedback doesn't carry into the new mode; going back to "in"
    // also resets byPwd, so sign-in opens on the SMS-code path.
    fun switchMode(to: String) {
        mode.value = to; err.value = ""; okMsg.value = ""
        if (to == "in") byPwd.value = false
    }

    // An invalid account sets err and sends nothing. Success needs both r.ok and a JSON "ok" of
    // true; the server message is shown if present, otherwise a localized text, and success starts
    // a 60-second cooldown.
    fun sendCode(scene: String) {
        if (!acctOk()) { err.value = L.get(if (phone) "phoneBad" else "emailBad", lang); return }
        scope.launch {
            busy.value = true; err.value = ""; okMsg.value = ""
            // The pair's key picks the JSON field name, "phone" or "email".
            val idPart: Pair<String, String> =
                if (phone) "phone" to acctFor() else "email" to acctFor()
            val body = Api.body(idPart, "scene" to scene)
            val r = withContext(Dispatchers.IO) { Api.post("/api/auth/send-code", body) }
            busy.value = false
            val msg = r.json?.optString("message") ?: ""
            if (r.ok && r.json?.optBoolean("ok") == true) {
                okMsg.value = msg.ifEmpty { L.get(if (phone) "sentCodePhone" else "sentCode", lang) }
                cooldown.value = 60
            } else err.value = msg.ifEmpty { L.get("loadFail", lang) }
        }
    }

    // Checks run in order, and the first failure sets err and returns without a request: account,
    // password of at least 6 characters when needed, non-blank code when needed, consent in "up".
    // Example: in "up" with a 5-character password and a blank code, only pwdTooShort is reported.
    fun submit() {
        if (!acctOk()) { err.value = L.get(if (phone) "phoneBad" else "emailBad", lang); return }
        if (needPwd && pwd.value.length < 6) { err.value = L.get("pwdTooShort", lang); return }
        if (needCode && code.value.isBlank()) { err.value = L.get("codeField", lang); return }
        if (mode.value == "up" && !agree.value) { err.value = L.get("agreeFirst", lang); return }
        scope.launch {
            busy.value = true; err.value = ""; okMsg.value = ""
            val type = if (phone) "phone" else "email"
            val acct = acctFor()
            val r = withContext(Dispatchers.IO) {
                val idPart = type to acct
                // The body and the path below both branch on mode and byPwd, giving four
                // endpoint/body pairs that must stay matched.
                val body: JSONObject = when (mode.value) {
                    "forgot" -> Api.body(idPart, "code" to code.value, "newPassword" to pwd.value)
                    "up" -> {
                        // The nickname is added only when it is non-blank, so an empty field
                        // leaves the key out.
                        var b = Api.body(idPart, "code" to code.value, "password" to pwd.value)
                        if (nick.value.isNotBlank()) b = b.put("nickname", nick.value)
                        b
                    }
                    else -> if (byPwd.value)
                        // Both sign-in requests send allowCreate false.
                        Api.body(idPart, "password" to pwd.value, "allowCreate" to false)
                    else
                        Api.body(idPart, "code" to code.value, "allowCreate" to false)
                }
                val path = when (mode.value) {
                    "forgot" -> "/api/auth/reset-password"
                    "up" -> "/api/auth/register"
                    else -> if (byPwd.value) "/api/auth/login-password" else "/api/auth/login-code"
                }
                Api.post(path, body)
            }
            val j: JSONObject? = r.json
            // A request counts as successful only when both r.ok and the JSON "ok" flag are true.
            val ok = r.ok && j?.optBoolean("ok") == true
            if (!ok) { busy.value = false; err.value = (j?.optString("message") ?: "").ifEmpty { L.get("loadFail", lang) }; return@launch }

            // After a reset, switchMode runs first because it clears okMsg; the success text is
            // set afterwards. Code and password are cleared, but the account stays for signing in.
            if (mode.value == "forgot") {
                busy.value = false; switchMode("in")
                okMsg.value = L.get("resetDone", lang)
                pwd.value = ""; code.value = ""
                return@launch
            }
            // Any token in the registration response is not read; a second login-password call
            // with the same account and password obtains one.
            if (mode.value == "up") {
                // Account created server-side — sign in with the new password.
                val lr = withContext(Dispatchers.IO) {
                    Api.post("/api/auth/login-password", Api.body(type to acct, "password" to pwd.value, "allowCreate" to false))
                }
                busy.value = false
                val token = lr.json?.optString("token") ?: ""
                // If this second login yields no token, err shows loadFail even though
                // registration succeeded.
                if (token.isNotEmpty()) finish(token) else err.value = L.get("loadFail", lang)
                return@launch
            }
            busy.value = false
            // For both sign-in paths, the token comes from the first response.
            val token = j?.optString("token") ?: ""
            if (token.isNotEmpty()) finish(token) else err.value = L.get("loadFail", lang)
        }
    }

    // The title serves as both the heading and the submit button label.
    val title = when (mode.value) { "up" -> L.get("signUpAction", lang); "forgot" -> L.get("resetPwd", lang); else -> L.get("signInAction", lang) }

    // Passed to LabeledField as the account field's leading icon.
    val prefix: (@Composable () -> Unit)? = if (phone) { { Text("+86", color = cs.onSurfaceVariant, fontSize = 13.sp) } } else null

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Brand (logo mark + wordmark).
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandMark(cs.primary, cs.primary, size = 26.dp)
            Spacer(Modifier.width(8.dp))
            Text(L.get("brandName", lang), fontSize = 15.sp, color = cs.onBackground, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(22.dp))
        Text(title, fontSize = 26.sp, color = cs.onBackground, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(L.get("authSub", lang), fontSize = 12.5.sp, color = cs.onSurfaceVariant)
        Spacer(Modifier.height(18.dp))

        // Reset mode replaces the sign-in/sign-up tabs with a back link to sign-in.
        if (mode.value == "forgot") {
            Text("← ${L.get("back", lang)} · ${L.get("signInAction", lang)}",
                modifier = Modifier.clickable { switchMode("in") }, color = cs.primary, fontSize = 13.sp)
        } else {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(cs.surfaceVariant.copy(alpha = 0.45f)).padding(4.dp),
            ) {
                // A two-tab switcher; the tab whose key equals mode is filled with the primary
                // color.
                listOf("in" to L.get("signInAction", lang), "up" to L.get("signUpAction", lang)).forEach { (k, label) ->
                    val active = mode.value == k
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(9.dp))
                        .background(if (active) cs.primary else cs.surfaceVariant.copy(alpha = 0f))
                        .clickable { switchMode(k) }
                        .padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                        Text(label, color = if (active) cs.onPrimary else cs.onSurfaceVariant, fontSize = 14.sp,
                            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        CardBox(Modifier.padding(horizontal = 0.dp)) {
            LabeledField(L.get(if (phone) "phoneLabel" else "email", lang),
                account, if (phone) L.get("phone", lang) else "you@example.com",
                prefix = prefix,
                keyboard = if (phone) KeyboardType.Phone else KeyboardType.Email)
            if (mode.value == "up") {
                Spacer(Modifier.height(10.dp))
                LabeledField(L.get("nickname", lang), nick, L.get("optional", lang), keyboard = KeyboardType.Text)
            }
            // The code field shows whenever needCode is true, with the send button in its trailing
            // slot.
            if (needCode) {
                Spacer(Modifier.height(10.dp))
                LabeledField(L.get("code", lang), code, L.get("codeField", lang),
                    keyboard = KeyboardType.Number,
                    trailing = {
                        val label = when {
                            cooldown.value > 0 -> "${L.get("resendIn", lang)} ${cooldown.value}s"
                            mode.value == "forgot" -> L.get("sendResetCode", lang)
                            mode.value == "up" -> L.get("sendRegCode", lang)
                            else -> L.get("send", lang)
                        }
                        OutlinedButton(
                            enabled = !busy.value && cooldown.value == 0,
                            onClick = { sendCode(scene) },
                            shape = RoundedCornerShape(8.dp),
                            modifier = Modifier.height(34.dp),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                        ) { Text(label, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    })
            }
            if (needPwd) {
                Spacer(Modifier.height(10.dp))
                // The label switches to the new-password text in reset mode, and the keyboard's
                // Done action submits the form.
                LabeledField(L.get(if (mode.value == "forgot") "newPwd" else "password", lang), pwd,
                    L.get("pwdMin", lang), keyboard = KeyboardType.Password, secure = !showPwd.value,
                    onDone = { submit() })
            }
            if (mode.value == "up") {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A hand-drawn checkbox: tapping the 16dp box flips agree, and the tick is
                    // drawn only while it is set.
                    Box(Modifier.size(16.dp).clickable { agree.value = !agree.value }) {
                        Box(Modifier.size(16.dp).clip(RoundedCornerShape(4.dp))
                            .background(if (agree.value) cs.primary else Color.Transparent),) {}
                        if (agree.value) Text("✓", color = cs.onPrimary, fontSize = 11.sp, modifier = Modifier.padding(start = 2.dp))
                    }
                    Spacer(Modifier.width(6.dp))
                    Text(L.get("agreePre", lang), fontSize = 11.5.sp, color = cs.onSurfaceVariant)
                    Text(L.get("agreeLink", lang), fontSize = 11.5.sp, color = cs.primary,
                        modifier = Modifier.clickable {
                            // The agreement page address is built from Api.BASE.
                            val url = Api.BASE + "/legal/login-agreement"
                            // If startActivity throws, for example when no app can open the link,
                            // the exception is caught and the tap does nothing.
                            try { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))) } catch (_: Exception) {}
                        })
                }
            }
            // Error and success messages each appear only when non-empty, error first.
            if (err.value.isNotEmpty()) { Spacer(Modifier.height(10.dp)); Text(err.value, color = cs.error, fontSize = 12.sp) }
            if (okMsg.value.isNotEmpty()) { Spacer(Modifier.height(10.dp)); Text(okMsg.value, color = cs.primary, fontSize = 12.sp) }
            Spacer(Modifier.height(14.dp))
            // The same submit used by the keyboard Done action; it is disabled while busy.
            Button(onClick = { submit() }, enabled = !busy.value, shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth().height(46.dp)) {
                if (busy.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = cs.onPrimary)
                else Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(14.dp))
        // Mode links: password/code sign-in toggle, forgot password, back to sign in.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            if (mode.value == "in") {
                // Switching between password and code sign-in clears the code and messages but
                // keeps the typed password.
                Text(if (byPwd.value) L.get("codeLogin", lang) else L.get("pwdLogin", lang),
                    modifier = Modifier.clickable { byPwd.value = !byPwd.value; err.value = ""; okMsg.value = ""; code.value = "" },
                    color = cs.primary, fontSize = 13.sp)
                Spacer(Modifier.width(14.dp)); Text("·", color = cs.onSurfaceVariant, fontSize = 13.sp); Spacer(Modifier.width(14.dp))
                Text(L.get("forgot", lang),
                    modifier = Modifier.clickable { switchMode("forgot"); byPwd.value = false },
                    color = cs.onSurfaceVariant, fontSize = 13.sp)
            } else if (mode.value == "up") {
                // In sign-up mode the only link leads back to sign-in; reset mode shows none here.
                Text(L.get("toSignIn", lang), modifier = Modifier.clickable { switchMode("in") }, color = cs.primary, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** A labelled input: an outlined field with its label, placeholder, prefix and trailing slot. */
@Composable
private fun LabeledField(label: String, state: MutableState<String>, placeholder: String, prefix: (@Composable () -> Unit)? = null,
    keyboard: KeyboardType, trailing: (@Composable () -> Unit)? = null, secure: Boolean = false, onDone: (() -> Unit)? = null) {
    // A shared text input: writes go straight into the caller's MutableState, so the owning screen
    // reads the value without callbacks.
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)) {
        OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, placeholder = { Text(placeholder) },
            leadingIcon = prefix, trailingIcon = trailing, singleLine = true,
            visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }))
    }
}
