package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// State accessors for the simulation screen.
private fun simScreenPositions(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun simScreenCount4(state: MutableState<Int>): Int = state.value

private fun setSimScreenCount5(state: MutableState<Int>, value: Int) { state.value = value }

private fun simScreenOptionalCount7(state: MutableState<Int?>): Int? = state.value

private fun simScreenText10(state: MutableState<String>): String = state.value

private fun simScreenFlag13(state: MutableState<Boolean>): Boolean = state.value

private fun setSimScreenFlag14(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun simScreenFlag16(state: MutableState<Boolean>): Boolean = state.value

private fun setSimScreenFlag17(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun simScreenCount19(state: MutableState<Int>): Int = state.value

private fun setSimScreenCount20(state: MutableState<Int>, value: Int) { state.value = value }

private fun simScreenFlag22(state: MutableState<Boolean>): Boolean = state.value

private fun setSimScreenFlag23(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun simScreenFlag25(state: MutableState<Boolean>): Boolean = state.value

private fun setSimScreenFlag26(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun launchSimScreenSave(
    scope: CoroutineScope,
    nav: Nav,
    saveBusy: MutableState<Boolean>,
    trade: MutableState<String>,
    saveStatus: MutableState<String>,
    ticker: String,
    name: String,
    overridePrice: Double,
    scoreCount: Int
) {
    // The save runs in the caller's scope, so it is cancelled with that scope. This function
    // returns before the save finishes.
    scope.launch {
        simScreenSaveBlock(nav, saveBusy, name, ticker, overridePrice, trade, saveStatus, scoreCount)
    }
}

/**
 * Collects the name, starting capital and max positions for a new portfolio. Submit stays disabled
 * while busy or while the name is blank, and the name is trimmed before onSubmit.
 */
@Composable
private fun NewPortfolioDialog(
    lang: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, Double, Int) -> Unit,
) {
    // Field values are remembered only for as long as the dialog stays in composition. Reopening
    // it starts again from the defaults.
    val name = remember { mutableStateOf("") }
    val capital = remember { mutableStateOf("100000") }
    val maxPos = remember { mutableStateOf("5") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = !busy && newPortfolioName(name).isNotBlank(),
                onClick = {
                    val nm = newPortfolioName(name).trim()
                    val cap = newPortfolioCapital(capital).toDoubleOrNull() ?: 100000.0
                    val mp = (newPortfolioMaxPos(maxPos).toIntOrNull() ?: 5).coerceIn(1, 20)
                    onSubmit(nm, cap, mp)
                },
            ) { NewPortfolioSubmitLabel(lang) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { NewPortfolioCancelLabel(lang) } },
        title = { Text(L.get("simNew", lang)) },
        text = {
            Column {
                OutlinedTextField(
                    value = newPortfolioName(name),
                    onValueChange = { setNewPortfolioName(name, it) },
                    label = { NewPortfolioNameLabel(lang) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                // Non-digit characters are dropped as they are typed, so capital can never hold a
                // sign, decimal point or separator. An overlong digit string still parses as a
                // Double, though it may lose precision.
                OutlinedTextField(
                    value = newPortfolioCapital(capital),
                    onValueChange = { setNewPortfolioCapital(capital, it.filter { c -> c.isDigit() }) },
                    label = { NewPortfolioCapitalLabel(lang) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                // Only digits survive here as well. A value past Int range makes toIntOrNull
                // return null, so it submits as 5 rather than 20.
                OutlinedTextField(
                    value = newPortfolioMaxPos(maxPos),
                    onValueChange = { setNewPortfolioMaxPos(maxPos, it.filter { c -> c.isDigit() }) },
                    label = { NewPortfolioMaxPosLabel(lang) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

/**
 * These readers keep the onClick and field code working on plain strings rather than on
 * MutableState.
 */
private fun newPortfolioName(state: MutableState<String>): String = state.value

private fun newPortfolioCapital(state: MutableState<String>): String = state.value

private fun newPortfolioMaxPos(state: MutableState<String>): String = state.value
