/*
 * Loads an existing formula by its code once the user is logged in, lets the user edit
 * per-language name, description and details, the formula body and the charge settings, and saves
 * them through postFormula or postFormulaWithCode. The first successful save of a new formula
 * stores the returned code in fcode, which restarts the load effect so the form is refilled from
 * the server. Submitting has two steps: a save, and then a dialog that takes a verification code
 * (which can be requested with sendVerifyCode) and calls submitFormula with the shared fcode and
 * verify states. The busy flag keeps save and submit from running while a request is in flight.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 公式编辑：已登录用户保存草稿、提交审核。

private val EDIT_LANGS = listOf("cn", "tw", "jp", "en", "de", "fr", "es", "ar")

@Composable
fun FormulaEditScreen(nav: Nav, lang: String, code: String) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Loading starts true only when a code is given, so a blank new formula shows the form at
    // once.
    var loading by remember { mutableStateOf(code.isNotEmpty()) }
    var busy by remember { mutableStateOf(false) }
    // The State object itself is kept so it can be handed to submitFormula, while fcode reads and
    // writes through it.
    val fcodeState = remember { mutableStateOf(code) }
    var fcode by fcodeState
    // A new formula starts as "draft" so the status panel shows; an existing one stays empty until
    // the load fills it in.
    var status by remember { mutableStateOf(if (code.isEmpty()) "draft" else "") }
    var reviewNote by remember { mutableStateOf("") }
    // Each object maps a language key from EDIT_LANGS to the text for that language, so one
    // formula holds all its translations.
    var names by remember { mutableStateOf(JSONObject()) }; var descs by remember { mutableStateOf(JSONObject()) }; var details by remember { mutableStateOf(JSONObject()) }
    var editLang by remember { mutableStateOf(lang) }
    var body by remember { mutableStateOf("") }
    var free by remember { mutableStateOf(true) }
    var points by remember { mutableStateOf("100") }
    var showSubmit by remember { mutableStateOf(false) }
    val verifyState = remember { mutableStateOf("") }
    var verify by verifyState
    var codeSent by remember { mutableStateOf(false) }

    // The effect is keyed on fcode and login state, so it runs again after signing in and after
    // the first save assigns a code.
    LaunchedEffect(fcode, Api.loggedIn) {
        if (!Api.loggedIn || fcode.isEmpty()) { loading = false; return@LaunchedEffect }
        loading = true
        // If the response has no JSON or no "formula" object, f is null and every field keeps its
        // current value.
        val j = withContext(Dispatchers.IO) { loadFormula(fcode) }.json
        val f = j?.optJSONObject("formula")
        if (f != null) {
            names = f.optJSONObject("name_json") ?: JSONObject(); descs = f.optJSONObject("desc_json") ?: JSONObject(); details = f.optJSONObject("details_json") ?: JSONObject()
            // A formula counts as free unless it is in "points" mode with a positive price, so
            // "points" with 0 license_points gives free = true.
            body = f.optString("formula_body"); free = f.optString("charge_mode") != "points" || f.optInt("license_points") <= 0
            // optInt returns 0 when the key is missing, so the points field then shows "0".
            points = f.optInt("license_points").toString(); status = f.optString("status"); reviewNote = f.optString("review_note")
        }
        loading = false
    }
    // The optional callback receives the formula's code after a successful save.
    fun save(after: ((String) -> Unit)? = null) {
        if (busy) return
        scope.launch {
            busy = true
            // An empty or non-numeric points field is sent as 0, and price_cny is always sent as
            // 0.
            val payload = Api.body("lang" to editLang, "name_json" to names, "desc_json" to descs, "details_json" to details,
                "formula" to body.trim(), "charge_mode" to if (free) "free" else "points", "license_points" to (points.toIntOrNull() ?: 0), "price_cny" to 0)
                .put("lang", editLang)   // Api.body sets the app language last; the edited one is meant
            // With a known code, the code is added to the payload and the update call is used;
            // otherwise the create call is used.
            val r = if (fcode.isNotEmpty()) { payload.put("code", fcode); withContext(Dispatchers.IO) { postFormulaWithCode(payload) } }
            else { withContext(Dispatchers.IO) { postFormula(payload) } }
            // busy is cleared before the result is checked, so the buttons are enabled again after
            // a failure too.
            busy = false
            val jj = r.json
            // Success needs both an ok response and "ok": true in the JSON; an empty returned code
            // falls back to the current fcode.
            if (r.ok && jj?.optBoolean("ok") == true) { val c = jj.optString("code").ifEmpty { fcode }; fcode = c; nav.toast(L.get("feSaved", lang)); after?.invoke(c) }
            else nav.toast(jj?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) })
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // Not logged in shows a sign-in prompt, a pending load shows a spinner, and only otherwise
        // is the form built.
        if (!Api.loggedIn) {
            StateBox(L.get("feNeedLogin", lang), L.get("signIn", lang)) { nav.push(Page.Login) }
        } else if (loading) {
            Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) { LoadingBox(L.get("loading", lang)) }
        } else {
            if (status.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().background(cs.surface).padding(16.dp)) {
                    Text(L.get("feStatus", lang) + "：" + status, color = cs.primary, fontSize = 12.sp)
                    if (reviewNote.isNotEmpty()) { Spacer(Modifier.height(4.dp)); Text(L.get("feNote", lang) + "：" + reviewNote, color = cs.onSurfaceVariant, fontSize = 12.sp) }
                }
            }

            SectionTitle(L.get("feLang", lang))
            CardBox {
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    LazyRow(Modifier.fillMaxWidth()) {
                        // Tapping a chip changes only editLang, which selects the key that the
                        // three text fields below read and write; the labels still use lang.
                        items(EDIT_LANGS.size) { idx ->
                            val k = EDIT_LANGS[idx]
                            val cur = k == editLang
                            Text(k.uppercase(),
                                color = if (cur) cs.onPrimary else cs.onSurfaceVariant,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(end = 6.dp).clickable { editLang = k }
                                    .background(if (cur) cs.primary else cs.surfaceContainerHigh, RoundedCornerShape(20.dp))
                                    .padding(horizontal = 12.dp, vertical = 6.dp))
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // A fresh copy is stored so the field recomposes with the new text
                    OutlinedTextField(names.optString(editLang), { v -> names = JSONObject(names.toString()).put(editLang, v.take(60)) }, label = { Text(L.get("name", lang)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(descs.optString(editLang), { v -> descs = JSONObject(descs.toString()).put(editLang, v.take(200)) }, label = { Text(L.get("desc", lang)) }, minLines = 2, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(details.optString(editLang), { v -> details = JSONObject(details.toString()).put(editLang, v.take(2000)) }, label = { Text(L.get("feDetails", lang)) }, minLines = 4, modifier = Modifier.fillMaxWidth())
                }
            }

            SectionTitle(L.get("feBody", lang))
            CardBox {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    // The body has no length limit here; it is trimmed only when saved.
                    OutlinedTextField(body, { body = it }, label = { Text(L.get("feBody", lang), color = cs.onSurfaceVariant) }, modifier = Modifier.fillMaxWidth())
                }
            }
            SectionTitle(L.get("feCharge", lang))
            CardBox {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(L.get("feFree", lang), color = cs.onSurface, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        Switch(checked = free, onCheckedChange = { free = it })
                    }
                    // Hiding the points field when free is on keeps its value, so switching back
                    // shows the last number again.
                    if (!free) {
                        Spacer(Modifier.height(8.dp))
                        // Non-digit characters are dropped, so typing "1a2" stores "12".
                        OutlinedTextField(points, { points = it.filter { c -> c.isDigit() } }, label = { Text(L.get("fePoints", lang)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.Start) {
                // Both buttons stay disabled while the body is blank or a request is running.
                val blank = body.isBlank()
                Button(onClick = { save() }, enabled = !busy && !blank, modifier = Modifier.weight(1f)) { Text(L.get("feSave", lang), fontSize = 14.sp) }
                Spacer(Modifier.width(10.dp))
                // Submit saves first and opens the dialog only from the save's success callback,
                // so a failed save never reaches the dialog.
                OutlinedButton(onClick = { save { showSubmit = true } }, enabled = !busy && !blank, modifier = Modifier.weight(1f)) { Text(L.get("feSubmit", lang), fontSize = 14.sp) }
            }
            Spacer(Modifier.height(56.dp))
        }
    }

    if (showSubmit) {
        AlertDialog(onDismissRequest = { showSubmit = false },
            confirmButton = { TextButton(onClick = {
                scope.launch { busy = true; val r = withContext(Dispatchers.IO) { submitFormula(fcodeState, verifyState) }; busy = false; val jj = r.json
                    if (r.ok && jj?.optBoolean("ok") == true) { status = "pending_review"; showSubmit = false; nav.toast(L.get("feSubmitted", lang)) }
                    else nav.toast(jj?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }) }
            }, enabled = verify.isNotBlank() && !busy) { Text(L.get("confirm", lang)) } },
            dismissButton = { TextButton(onClick = { showSubmit = false }) { Text(L.get("cancel", lang)) } },
            title = { Text(L.get("feSubmit", lang)) },
            text = { Column { Text(if (codeSent) L.get("feCodeSent", lang) else L.get("feVerifyCode", lang), color = cs.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // Only digits are kept, capped at 8, so "12ab345678901" becomes "12345678".
                OutlinedTextField(verify, { verify = it.filter { c -> c.isDigit() }.take(8) }, label = { Text(L.get("feVerifyCode", lang)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // Requesting a code does not set busy; on success codeSent switches the dialog's
                // hint text.
                TextButton(onClick = { scope.launch { val r = withContext(Dispatchers.IO) { sendVerifyCode(fcode) }
                    if (r.ok) { codeSent = true; nav.toast(L.get("feCodeSent", lang)) }
                    else nav.toast(r.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }) } }) { Text(L.get("feSendCode", lang), fontSize = 12.sp) }
            } })
    }
}
