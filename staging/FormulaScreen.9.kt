/*
 * Each private function assigns its argument straight to the given MutableState's value, so any
 * composable reading that state recomposes on the change. Nothing is checked or merged first, and
 * the same list or object reference is stored as passed.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Small helpers that write a value into a Compose state holder.

private fun setFormulaScreen20(formulaText: MutableState<String>, v: String) { formulaText.value = v }
private fun setFormulaScreen29(focusOrder: MutableState<PayOrder?>, v: PayOrder?) { focusOrder.value = v }
/**
 * Passing null stores null rather than an empty list, so readers of this state must handle both.
 */
private fun setFormulaScreen32(adLinks: MutableState<List<JSONObject>?>, v: List<JSONObject>?) { adLinks.value = v }
private fun setFormulaScreen41(gridItems: MutableState<List<JSONObject?>>, v: List<JSONObject?>) { gridItems.value = v }
private fun setFormulaScreen44(selectedAd: MutableState<JSONObject?>, v: JSONObject?) { selectedAd.value = v }
private fun setFormulaScreen47(statusLine: MutableState<String>, v: String) { statusLine.value = v }
private fun setFormulaScreen60(statusLine: MutableState<String>, v: String) { statusLine.value = v }
private fun setHistoryHitsFullScreen146(adLinks: MutableState<List<JSONObject>?>, v: List<JSONObject>?) { adLinks.value = v }
/**
 * Unlike the PayOrder setter above, this focusOrder holds a raw JSONObject.
 */
private fun setHistoryHitsFullScreen149(focusOrder: MutableState<JSONObject?>, v: JSONObject?) { focusOrder.value = v }
private fun setHistoryHitsFullScreen152(statusLine: MutableState<String>, v: String) { statusLine.value = v }
/**
 * Row, Int and cell are stored together as one Triple, so a selection is replaced whole and
 * readers never see part of an update.
 */
private fun setStatMatrixBlock184(statSelected: MutableState<Triple<MxRow, Int, MxCell>?>, v: Triple<MxRow, Int, MxCell>?) { statSelected.value = v }
