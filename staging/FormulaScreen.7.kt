/*
 * Turns JSON run records into per-batch return matrices and draws them as one horizontally
 * scrolling grid of stocks against hold lengths. parseMatrix reads each record into an MxBatch of
 * MxRow entries, each with one MxCell per hold. StatMatrixBlock renders, for every batch, a title,
 * a header row of holds, one row per stock and a totals row. Tapping a value cell stores the row,
 * hold and cell in stDetail, and a non-null stDetail shows the detail dialog until it is cleared.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.min

import org.json.JSONObject

/**
 * Yields null when the object is null, the key is absent or JSON null, or optDouble gives NaN, as
 * it does for a non-numeric value.
 */
private fun jNum(o: JSONObject?, k: String): Double? =
    if (o == null || !o.has(k) || o.isNull(k)) null else o.optDouble(k).let { if (it.isNaN()) null else it }

// Batches without any hold are skipped.
private fun parseMatrix(runs: List<JSONObject>): List<MxBatch> = runs.mapNotNull { o ->
    val holds = o.optJSONArray("holds")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
    if (holds.isEmpty()) return@mapNotNull null
    // Returns and exit prices are keyed by the hold as text, so hold 5 reads "5". Every row gets a
    // cell for each batch hold, even when both values are null.
    val rows = items(o, "rows").map { r ->
        val rets = r.optJSONObject("rets")
        val exits = r.optJSONObject("exits")
        MxRow(r.optString("market"), r.optString("symbol"), strOf(r, "name"), r.optDouble("entry_price", 0.0),
            holds.associateWith { h -> MxCell(jNum(rets, h.toString()), jNum(exits, h.toString())) })
    }
    // Each hold takes the first totals entry with a matching hold; with no match the total is null
    // and is drawn as a dash.
    val totals = holds.associateWith { h ->
        items(o, "totals").firstOrNull { it.optInt("hold") == h }?.let { jNum(it, "ret_pct") }
    }
    val dropped = o.optJSONArray("dropped")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
    // A missing version falls back to 1 and a missing capital to 0.0.
    MxBatch(o.optInt("run_id"), strOf(o, "label"), o.optInt("version", 1), strOf(o, "start"), strOf(o, "end"),
        strOf(o, "entry_date"), o.optDouble("capital", 0.0), holds, dropped, totals, rows)
}

@Composable
private fun StatMatrixBlock(nav: Nav, lang: String, runs: List<JSONObject>, col: StockColors) {
    val p = MaterialTheme.colorScheme
    // Parsing is cached and reruns only when runs or lang change.
    val batches = remember(runs, lang) { parseMatrix(runs) }
    if (batches.isEmpty()) return

    // 所有批次的買法（依 holds 升冪、去重）
    val holdsSorted = batches.flatMap { it.holds }.distinct().sorted()
    if (holdsSorted.isEmpty()) return
    val cLab = 82.dp; val cNum = 62.dp; val cRt = 76.dp
    // 82 + 62 + 76 = 220dp of label columns. Header and totals rows indent by this width so their
    // hold columns line up with the value cells.
    val gridW = cLab + cNum + cRt
    val cHold = 60.dp

    val couponW = 24.dp; val closedW = 38.dp; val touchH = 28.dp
    val hScroll = rememberScrollState()
    // 點數值格開的詳情：(那列, 該買法, 該格)
    var stDetail by remember { mutableStateOf<Triple<MxRow, Int, MxCell>?>(null) }

    SectionTitle(L.get("statTitle", lang) + " · " + batches.size + " " + L.get("statTimes", lang))
    CardBox {
        // One scroll state wraps every batch, so all grids scroll sideways together.
        Column(Modifier.horizontalScroll(hScroll)) {
            batches.forEach { b ->
                Text("${b.label} · ${b.start} ~ ${b.end}", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    color = p.onSurfaceVariant, maxLines = 1,
                    modifier = Modifier.width(gridW + cHold * holdsSorted.size).height(couponW))
                Row(Modifier.height(touchH), verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.width(gridW))
                    holdsSorted.forEach { h ->
                        Box(Modifier.width(cHold), contentAlignment = Alignment.Center) {
                            Text("$h", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = p.onSurfaceVariant)
                        }
                    }
                }
                b.rows.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(r.symbol, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = p.primary,
                            maxLines = 1,
                            modifier = Modifier.width(cLab).clickable { nav.openStock(r.market, r.symbol) })
                        Text("%.2f".format(r.entryPrice), fontSize = 12.sp, color = p.onSurface, maxLines = 1,
                            modifier = Modifier.width(cNum))
                        Text(r.name, fontSize = 12.sp, color = p.onSurfaceVariant, maxLines = 1,
                            modifier = Modifier.width(cRt))
                        holdsSorted.forEach { h ->
                            val cell = r.cells[h]
                            if (cell == null) {
                                // A blank of the same size as a value cell keeps later columns
                                // aligned when this row has no cell for the hold.
                                Spacer(Modifier.width(cHold).height(closedW))
                            } else {
                                // The lambda captures this row, hold and cell. Setting stDetail
                                // recomposes the block and opens the dialog.
                                MxValueCell(cell.ret, cHold, closedW, p, col) { stDetail = Triple(r, h, cell) }
                            }
                        }
                    }
                }
                Row(Modifier.height(touchH), verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.width(gridW))
                    holdsSorted.forEach { h ->
                        val total = b.totals[h]
                        Box(Modifier.width(cHold), contentAlignment = Alignment.Center) {
                            // Totals are signed to two places, e.g. 3.456 shows as "+3.46%".
                            Text(if (total == null) "—" else "%+.2f%%".format(total), fontSize = 12.sp,
                                fontWeight = FontWeight.Bold, color = pctColor(total, col))
                        }
                    }
                }
            }
        }
    }

    // 點數值格 → 詳情對話框
    stDetail?.let { (r, hold, cell) ->
        AlertDialog(onDismissRequest = { stDetail = null },
            confirmButton = { TextButton(onClick = {
                nav.openStock(r.market, r.symbol)
                stDetail = null
            }) { Text(L.get("open", lang)) } },
            dismissButton = { TextButton(onClick = { stDetail = null }) { Text(L.get("close", lang)) } },
            title = { Text("${r.symbol} ${r.name} · ${L.get("statHold", lang)} $hold", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${L.get("statEntry", lang)}：${"%.2f".format(r.entryPrice)}", fontSize = 12.sp,
                        color = p.onSurfaceVariant)
                    // The dialog shows the cell's return, or a dash when null. Its confirm button
                    // opens the stock and clears stDetail, so the dialog closes.
                    Text("${L.get("statCombo", lang)}：${cell.ret?.let { "%+.2f%%".format(it) } ?: "—"}",
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = pctColor(cell.ret, col))
                    // The exit price comes from the row's exits entry for this hold.
                    Text("${L.get("statClosed", lang)}：${cell.exit?.let { "%.2f".format(it) } ?: "—"}",
                        fontSize = 12.sp, color = p.onSurface)
                }
            })
    }
}

@Composable
private fun MxValueCell(ret: Double?, w: Dp, h: Dp, p: ColorScheme, col: StockColors,
                        onClick: () -> Unit) {
    val tc = pctColor(ret, col)
    // background strength grows with |ret|, capped at 20%
    val alpha = if (ret == null) 0f else (min(1.0, abs(ret) / 20.0) * 0.5).toFloat()
    // A cell with a null return cannot be clicked, so its exit price is never shown in the dialog.
    Box(Modifier.width(w).height(h).background(tc.copy(alpha = alpha))
        .clickable(enabled = ret != null) { onClick() },
        contentAlignment = Alignment.Center) {
        Text(if (ret == null) "—" else "%+.2f%%".format(ret), color = tc, fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold)
    }
}
