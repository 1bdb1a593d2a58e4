/*
 * Three Compose form screens cover redeeming a code, editing the profile nickname and changing the
 * password. Each screen keeps its own remembered MutableState holders for its inputs, a busy flag,
 * an error text and a message text. On a button press it launches redeemCode, saveProfile or
 * changePassword in the screen's coroutine scope and passes those holders in. Any value the called
 * function writes into them recomposes the screen, which switches the spinner, the button state
 * and the coloured feedback lines. The profile screen first loads the account off the main thread
 * and shows a loading box until that load returns.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RedeemScreen(nav: Nav, lang: String) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // The code is kept in upper case from the first keystroke, so whatever redeemCode reads from
    // this holder is already normalised.
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(L.get("redeemCode", lang),
             color = cs.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(L.get("redeemHint", lang),
             color = cs.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.height(16.dp))

        // The ASCII keyboard type only changes which soft keyboard is offered; pasted text still
        // arrives unchanged apart from the upper-casing.
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it.uppercase() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(L.get("redeemCode", lang)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))

        // The error and message lines are checked separately, so both show at once if both hold
        // text.
        if (error.value.isNotEmpty()) {
            Text(error.value, color = cs.error, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
        }
        if (message.value.isNotEmpty()) {
            Text(message.value, color = cs.primary, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
        }

        // The button stays disabled while a request runs and for input that is only whitespace, so
        // "   " cannot be submitted, though "  AB " is sent with its spaces.
        val canSubmit = !busy.value && code.value.isNotBlank()
        Button(
            onClick = {
                scope.launch {
                    // The holders themselves are passed rather than their values, which lets the
                    // suspend call set busy, error and message as it progresses.
                    redeemCode(nav, busy, error, message, code, lang)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
        ) {
            // While busy, a small spinner takes the place of the label inside the disabled button.
            if (busy.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Text(L.get("redeemAction", lang))
            }
        }
    }
}

/* ---------- Profile ---------- */

@Composable
fun ProfileScreen(nav: Nav, lang: String) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val nick = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val loaded = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }

    // Keyed on lang, the load runs again when the language changes, and it is cancelled if the
    // screen leaves composition before it finishes.
    LaunchedEffect(lang) {
        // loadAccount runs on the IO dispatcher so the main thread is not held up, and the result
        // comes back here for the state writes.
        val r = withContext(Dispatchers.IO) { loadAccount(lang) }
        // A null json or a missing "user" object leaves user null, and both fields then fall back
        // to empty strings.
        val user = r.json?.optJSONObject("user")
        // With org.json, optString returns an empty string when the key is absent, so the fields
        // never hold null.
        nick.value = user?.optString("nickname") ?: ""
        email.value = user?.optString("username") ?: ""
        // loaded is set even when nothing came back, so a failed load still shows the form with
        // empty fields instead of loading forever.
        loaded.value = true
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Returning from the Column lambda skips the rest of the form until the account data has
        // arrived.
        if (!loaded.value) { LoadingBox(L.get("loading", lang)); return@Column }

        Text(L.get("profile", lang),
             color = cs.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        // The email field is read-only because it is disabled and ignores edits, so only the
        // nickname can be changed here.
        OutlinedTextField(
            value = email.value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            enabled = false,
            label = { Text(L.get("email", lang)) },
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = nick.value,
            onValueChange = { nick.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(L.get("nickname", lang)) },
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))

        if (error.value.isNotEmpty()) { Text(error.value, color = cs.error, fontSize = 13.sp); Spacer(Modifier.height(8.dp)) }
        if (message.value.isNotEmpty()) { Text(message.value, color = cs.primary, fontSize = 13.sp); Spacer(Modifier.height(8.dp)) }

        // Saving needs a nickname with at least one non-space character and no request already
        // running.
        val canSubmit = !busy.value && nick.value.isNotBlank()
        Button(
            onClick = { scope.launch { saveProfile(nav, busy, error, message, nick, lang) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
        ) {
            if (busy.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Text(L.get("saveProfile", lang))
            }
        }
    }
}

/* ---------- Password ---------- */

@Composable
fun PasswordScreen(nav: Nav, lang: String) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // All three password inputs live only in this composable's remembered state and are passed as
    // holders to changePassword.
    val current = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(L.get("password", lang),
             color = cs.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = current.value,
            onValueChange = { current.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(L.get("currentPwd", lang)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = newPwd.value,
            onValueChange = { newPwd.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(L.get("newPwd", lang)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // This third field fills the confirm holder, and that holder goes to changePassword
        // together with the other two.
        OutlinedTextField(
            value = confirm.value,
            onValueChange = { confirm.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(L.get("newPwd", lang)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))

        if (error.value.isNotEmpty()) { Text(error.value, color = cs.error, fontSize = 13.sp); Spacer(Modifier.height(8.dp)) }
        if (message.value.isNotEmpty()) { Text(message.value, color = cs.primary, fontSize = 13.sp); Spacer(Modifier.height(8.dp)) }

        // The gate needs a non-empty current password and a new one of at least 6 characters, so
        // "abcde" keeps the button disabled and "abcdef" enables it.
        val canSubmit = !busy.value &&
            current.value.isNotEmpty() &&
            newPwd.value.length >= 6
        Button(
            onClick = {
                scope.launch { changePassword(busy, error, message, current, newPwd, confirm, lang) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
        ) {
            // As on the other screens, the spinner replaces the label while busy is true.
            if (busy.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Text(L.get("savePwd", lang))
            }
        }
    }
}
