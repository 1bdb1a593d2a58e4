/*
 * Renders the sign-in, sign-up and reset form card in Compose and runs its two network actions.
 * The constructor takes state holders owned by the caller, and the composable reads them, so any
 * write (typing, busy flag, cooldown tick, message text) recomposes the card. The send button
 * calls sendCode, which posts on the IO dispatcher and then counts a cooldown down. The main
 * button calls submit, which validates locally, posts through submitRequest and signs in when a
 * token comes back. Both calls set busy while a request is in flight, which disables both buttons,
 * and both report through err or okMsg.
 */
package cc.teldatro.stocklibs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录页卡片内容：账号输入 + 验证码/密码 + 注册条件 + 错误提示 + 主按钮。
 *
 * ## 内容逻辑
 * 1. **账号输入框**：标签随手机/邮箱与语言变化，自动过滤空白字符；输入时清空错误提示。
 * 2. **验证码行**（仅 needCode 时）：验证码输入框（限 6 位数字）+ 发送按钮；忙碌或冷却中禁用。
 * 3. **密码框**（仅 needPwd 时）：含显示/隐藏切换。
 * 4. **昵称与注册条件勾选**（仅 up 模式）：复选框 + 服务条款/隐私政策链接（外部浏览器）。
 * 5. **错误/成功条**：分别用 `cs.error` / `cs.primary`。
 * 6. **主按钮**：标题由外部传入，点击后调用 [submit]。
 *
 * ## 外部链接
 * 协议链接调 [openUrl] 用 `Intent.ACTION_VIEW` 拉起系统浏览器，失败静默忽略。
 */
internal class LoginCardContent(
    private val isPhone: Boolean,
    private val phonePrefix: @Composable () -> Unit,
    private val needCode: Boolean, private val needPwd: Boolean,
    private val cs: ColorScheme, private val lang: String, private val scope: kotlinx.coroutines.CoroutineScope,
    private val nav: Nav, private val acct: MutableState<String>, private val err: MutableState<String>,
    private val scene: String, private val code: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val cooldown: MutableState<Int>,
    private val okMsg: MutableState<String>,
    private val password: MutableState<String>,
    private val showPwd: MutableState<Boolean>,
    private val tab: MutableState<String>,
    private val nickname: MutableState<String>,
    private val agree: MutableState<Boolean>,
    private val ctx: Context,
    private val byPwd: MutableState<Boolean>,
    private val title: String) {
    /**
     * Builds the page address from lang and page, for example lang "en" and page "terms" gives
     * ".../en/terms". The new-task flag lets startActivity work when ctx is not an Activity
     * context.
     */
    private fun openUrl(context: Context, lang: String, page: String) {
        // 拉起系统浏览器：失败静默忽略（避免 ActivityNotFound 崩溃）
        val url = "https://portal.example/$lang/$page"
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) { }
    }

    /**
     * 卡片内容：账号/凭证/注册条件/错误条/主按钮。
     *
     * 主按钮 `fillMaxWidth`，错误/成功条用语义色 `cs.error`/`cs.primary`。
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp)) {
            // Whitespace is stripped on every edit, so a pasted "138 0013 8000" becomes
            // "13800138000". Clearing err here hides a stale error as soon as the user edits the
            // account; okMsg is left as it is.
            OutlinedTextField(
                value = acct.value,
                onValueChange = { acct.value = it.filter { c -> !c.isWhitespace() }; err.value = "" },
                modifier = Modifier.fillMaxWidth(),
                label = { LabelContent(isPhone, lang) },
                leadingIcon = phonePrefix,
                keyboardOptions = KeyboardOptions(keyboardType = if (isPhone) KeyboardType.Phone else KeyboardType.Email),
                singleLine = true,
            )
            // The code row appears only when needCode is set. The field takes weight 1f, so it
            // fills whatever width the send button leaves.
            if (needCode) {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Non-digits are dropped before the 6-character cut, so pasting "12-34 567"
                    // yields "123456".
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it.filter { c -> c.isDigit() }.take(6); err.value = "" },
                        modifier = Modifier.weight(1f),
                        label = { CodeLabel(lang) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    Spacer(Modifier.width(8.dp))
                    // The button is disabled while any request runs and until cooldown returns to
                    // 0. This blocks a second send during the 60 s countdown.
                    OutlinedButton(
                        onClick = { sendCode(isPhone, lang, scope, acct, err, scene, busy, okMsg, cooldown) },
                        enabled = !busy.value && cooldown.value == 0,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        // While cooldown is above 0 the label shows the remaining seconds, for
                        // example 42 gives the resendIn text followed by "42s".
                        SendCodeLabel(lang, cooldown)
                    }
                }
            }
            // The password field has no length limit here; submit rejects anything shorter than 6
            // characters. showPwd switches between plain text and the dot mask.
            if (needPwd) {
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it; err.value = "" },
                    modifier = Modifier.fillMaxWidth(),
                    label = { PasswordLabel(lang, tab) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = if (showPwd.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { ShowPasswordToggle(lang, cs, showPwd) },
                )
            }
            // Nickname and agreement appear only on the "up" tab. submit refuses to post on that
            // tab while agree is false.
            if (tab.value == "up") {
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = nickname.value,
                    onValueChange = { nickname.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { NicknameLabel(lang) },
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(checked = agree.value, onCheckedChange = { agree.value = it })
                    Column(modifier = Modifier.weight(1f).padding(top = 10.dp, bottom = 6.dp)) {
                        Text(text = L.get("agreePrefix", lang), color = cs.onSurfaceVariant, fontSize = 12.sp, lineHeight = 16.sp)
                        Spacer(Modifier.height(2.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Each link opens its own page ("terms" or "privacy") in the current
                            // lang through openUrl.
                            Text(L.get("terms", lang), color = cs.primary, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.clickable { openUrl(ctx, lang, "terms") })
                            Text("  ·  ", color = cs.onSurfaceVariant, fontSize = 12.sp)
                            Text(L.get("privacy", lang), color = cs.primary, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.clickable { openUrl(ctx, lang, "privacy") })
                        }
                    }
                }
            }
            // err and okMsg are independent. Typing and local validation failures do not clear
            // okMsg, so both bars can show at once.
            if (err.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(err.value, color = cs.error, fontSize = 13.sp)
            }
            if (okMsg.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(okMsg.value, color = cs.primary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(14.dp))
            // Only busy gates this button. Every other check happens inside submit, which reports
            // problems through err instead of disabling the button.
            Button(
                onClick = { submit(isPhone, lang, needPwd, needCode, scope, acct, err, password, code, tab, agree, busy, okMsg, nickname, byPwd, nav) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !busy.value,
            ) { TitleLabel(title, busy) }
        }
    }
}

@Composable private fun LabelContent(isPhone: Boolean, lang: String) = Text(L.get(if (isPhone) "phoneLabel" else "email", lang))
@Composable private fun CodeLabel(lang: String) = Text(L.get("code", lang))
/**
 * The label reads cooldown.value, so each one-second decrement in sendCode recomposes it.
 */
@Composable private fun SendCodeLabel(lang: String, cooldown: MutableState<Int>) =
    Text(if (cooldown.value > 0) "${L.get("resendIn", lang)} ${cooldown.value}s" else L.get("send", lang), fontSize = 12.sp)
/**
 * On the "forgot" tab the same field is labelled as the new password.
 */
@Composable private fun PasswordLabel(lang: String, tab: MutableState<String>) = Text(L.get(if (tab.value == "forgot") "newPwd" else "password", lang))
@Composable private fun NicknameLabel(lang: String) = Text(L.get("nickname", lang))
/**
 * The tap flips showPwd. The 8 dp padding sits after clickable, so it enlarges the touch area.
 */
@Composable private fun ShowPasswordToggle(lang: String, cs: ColorScheme, showPwd: MutableState<Boolean>) =
    Text(if (showPwd.value) "🙈" else "👁", color = cs.onSurfaceVariant, modifier = Modifier.clickable { showPwd.value = !showPwd.value }.padding(8.dp))
/**
 * While busy, a spinner replaces the title; the fixed 48 dp button height keeps the layout from
 * jumping.
 */
@Composable private fun TitleLabel(title: String, busy: MutableState<Boolean>) =
    if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(title)

/** Sends a code for the scene to the phone or email, then counts the 60 s cooldown down. */
private fun sendCode(isPhone: Boolean, lang: String, scope: CoroutineScope, acct: MutableState<String>, err: MutableState<String>,
    scene: String, busy: MutableState<Boolean>, okMsg: MutableState<String>, cooldown: MutableState<Int>) {
    // The coroutine runs on the caller's scope, so the state writes happen there. Only the HTTP
    // call is moved to Dispatchers.IO.
    scope.launch {
        busy.value = true; err.value = ""; okMsg.value = ""
        // The account is sent under "phone" or "email" depending on isPhone, together with scene.
        val r = withContext(Dispatchers.IO) { Api.post("/api/auth/send-code", Api.body((if (isPhone) "phone" else "email") to acct.value, "scene" to scene)) }
        busy.value = false
        // Success needs both a successful response and a JSON "ok" of true. A missing JSON body
        // counts as failure.
        if (r.ok && r.json?.optBoolean("ok") == true) {
            okMsg.value = L.get(if (isPhone) "sentCodePhone" else "sentCode", lang)
            cooldown.value = 60
            // Counts from 60 to 0 at roughly one step per second. If the scope is cancelled
            // mid-count, delay throws and cooldown keeps its last value.
            while (cooldown.value > 0) { delay(1000); cooldown.value-- }
        } else err.value = r.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }
    }
}

/** Checks the form, posts it for the tab (submitRequest), and signs in with the token it returns. */
private fun submit(isPhone: Boolean, lang: String, needPwd: Boolean, needCode: Boolean, scope: CoroutineScope, acct: MutableState<String>,
    err: MutableState<String>, password: MutableState<String>, code: MutableState<String>, tab: MutableState<String>, agree: MutableState<Boolean>,
    busy: MutableState<Boolean>, okMsg: MutableState<String>, nickname: MutableState<String>, byPwd: MutableState<Boolean>, nav: Nav) {
    // Only the first failing check is reported. For example, password "abc" with an empty code
    // shows only pwdTooShort, and no request is made.
    when {
        needPwd && password.value.length < 6 -> { err.value = L.get("pwdTooShort", lang); return }
        // The code is already filtered to digits, so blank here means empty. A partial code such
        // as "12" passes and is left for the server to judge.
        needCode && code.value.isBlank() -> { err.value = L.get("codeField", lang); return }
        tab.value == "up" && !agree.value -> { err.value = L.get("agreeFirst", lang); return }
    }
    scope.launch {
        busy.value = true; err.value = ""; okMsg.value = ""
        // The state holders themselves are passed, so submitRequest reads the current tab, code,
        // password, nickname and byPwd values on the IO thread.
        val r = withContext(Dispatchers.IO) { submitRequest(if (isPhone) "phone" else "email", acct.value, tab, code, password, nickname, byPwd) }
        busy.value = false
        // The token is read before the branches, but it is used only when the response is ok.
        val token = r.json?.optString("token").orEmpty()
        when {
            // The server message is preferred. The loadFail text is the fallback when it is empty
            // or there is no JSON.
            !r.ok || r.json?.optBoolean("ok") != true -> err.value = r.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }
            // The token is stored on Api before nav.loginChanged() and nav.pop() run, so code
            // reached through those calls sees the new value.
            token.isNotEmpty() -> { Api.token = token; nav.loginChanged(); nav.pop() }
            else -> okMsg.value = L.get(if (tab.value == "forgot") "resetDone" else "done", lang)
        }
    }
}
