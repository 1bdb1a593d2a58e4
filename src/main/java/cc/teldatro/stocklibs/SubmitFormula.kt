/*
 * Reads both states once at call time and sends them as code and verify_code to the formula submit
 * path.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

suspend fun submitFormula(fcodeState: MutableState<String>, verifyState: MutableState<String>) = Api.post(
	"/api/app/formula/submit",
	Api.body(
		"code" to fcodeState.value,
		"verify_code" to verifyState.value
	)
)
