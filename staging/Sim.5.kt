package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// State accessors for OrderDialog
internal fun dialogField1(s: MutableState<String>): String = s.value
/**
 * Each accessor reads the state's current value, so a composable calling it subscribes to later
 * writes of that state.
 */
internal fun dialogField2(s: MutableState<String>): String = s.value
internal fun dialogField3(s: MutableState<String>): String = s.value
internal fun dialogField4(s: MutableState<String>): String = s.value
/**
 * Writing value triggers recomposition of readers only when the new string differs by equals, so
 * setting the same text again does nothing.
 */
private fun setDialogField1(s: MutableState<String>, v: String) { s.value = v }
private fun setDialogField2(s: MutableState<String>, v: String) { s.value = v }
private fun setDialogField3(s: MutableState<String>, v: String) { s.value = v }
private fun setDialogField4(s: MutableState<String>, v: String) { s.value = v }

// State setters for SimScreen
private fun setSimList(s: MutableState<List<JSONObject>>, v: List<JSONObject>) { s.value = v }
private fun setSimTxt(s: MutableState<String>, v: String) { s.value = v }
private fun setSimCnt(s: MutableState<Int>, v: Int) { s.value = v }

// State setters for NewPortfolioDialog
private fun setPfName(s: MutableState<String>, v: String) { s.value = v }
private fun setPfCash(s: MutableState<String>, v: String) { s.value = v }
private fun setPfYears(s: MutableState<String>, v: String) { s.value = v }

// State setters for SimDetailScreen
private fun setSimDetail(s: MutableState<JSONObject?>, v: JSONObject?) { s.value = v }
private fun setSimOrders(s: MutableState<List<JSONObject>>, v: List<JSONObject>) { s.value = v }
private fun setSimPrices(s: MutableState<List<JSONObject>>, v: List<JSONObject>) { s.value = v }
