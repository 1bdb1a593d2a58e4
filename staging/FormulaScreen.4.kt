/*
 * Renders a table of past stock picks as two blocks side by side: a fixed left block with name,
 * code and pick date, and a horizontally scrolling right block of numeric columns and per-day
 * return cells. Both blocks walk the same rows list and use the same headerHeight and rowHeight,
 * so a left row lines up with its right row only while both keep those heights. Tapping a left row
 * passes market, symbol and start_date to onRowClick. All labels come from L.get with the given
 * lang.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * dayNums controls two things: which day headers appear and which keys are read from each row's
 * "rets" object. Every cell width is fixed by colWidth or dayWidth, so the scrollable content is
 * as wide as eight colWidth columns plus one dayWidth per day.
 */
@Composable
private fun HistTable(
    rows: List<JSONObject>, dayNums: List<Int>,
    compact: Boolean, totalWidth: Dp, dayWidth: Dp, colWidth: Dp,
    headerHeight: Dp, rowHeight: Dp, lang: String, colors: StockColors,
    onRowClick: (String, String, String) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // One remembered scroll state serves the header row and every data row, because all of them
    // sit inside the single scrolling Box, so the columns stay aligned while scrolling and keep
    // their offset across recomposition.
    val hScroll = rememberScrollState()
    // 左侧固定区宽度分配：股票 36% / 代码 28% / 选股日期 取其余。
    val stockWidth = totalWidth * 0.36f
    val codeWidth  = totalWidth * 0.28f
    // The date column takes whatever is left, so the three widths always add up to exactly
    // totalWidth; for 200dp the split is 72dp, 56dp and 72dp.
    val dateWidth  = totalWidth - stockWidth - codeWidth

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // === 左列固定：股票 / 代码 / 选股日期 ===
        val leftWidth = totalWidth
        // This column has a fixed width, and the right Box has weight(1f), so the right Box gets
        // only the width the Row has left after this column.
        Column(Modifier.width(leftWidth)) {
            Row(Modifier.height(headerHeight), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(stockWidth).padding(start = 5.dp, end = 3.dp), Alignment.CenterStart) {
                    Text(L.get("statStock", lang), color = scheme.onSurfaceVariant, fontSize = 9.5.sp, maxLines = 1)
                }
                Box(Modifier.width(codeWidth).padding(horizontal = 3.dp),         Alignment.CenterStart) {
                    Text(L.get("statCode", lang), color = scheme.onSurfaceVariant, fontSize = 9.5.sp, maxLines = 1)
                }
                Box(Modifier.width(dateWidth).padding(start = 3.dp, end = 4.dp),  Alignment.CenterStart) {
                    Text(L.get("statPickDate", lang), color = scheme.onSurfaceVariant, fontSize = 9.5.sp, maxLines = 1)
                }
            }
            // Rows must be emitted in the same order as the right block's loop, or names would sit
            // beside another stock's numbers.
            rows.forEach { row ->
                val market = row.optString("market")
                val symbol = row.optString("symbol")
                // optString gives an empty string for a missing key, so a row without market or
                // symbol still reports a click, with empty values.
                Row(Modifier.height(rowHeight).fillMaxWidth().clickable { onRowClick(market, symbol, strOf(row, "start_date")) }, verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(stockWidth).padding(start = 5.dp, end = 3.dp), Alignment.CenterStart) {
                        // If the name is empty the code is shown in its place; for example, market
                        // "X" and symbol "123" display as "X123".
                        Text(strOf(row, "name").ifEmpty { "$market$symbol" },
                            color = scheme.onSurface, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Box(Modifier.width(codeWidth).padding(horizontal = 3.dp), Alignment.CenterStart) {
                        Text("$market$symbol",
                            color = scheme.onSurfaceVariant, fontSize = 9.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Box(Modifier.width(dateWidth).padding(start = 3.dp, end = 4.dp), Alignment.CenterStart) {
                        Text(strOf(row, "start_date"),
                            color = scheme.onSurfaceVariant, fontSize = 9.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // === 横向滚动区 ===
        val rightModifier = Modifier.weight(1f).horizontalScroll(hScroll)
        Box(rightModifier, Alignment.TopStart) {
            Column {
                Row(verticalAlignment = Alignment.Top) {
                    // These five headers must keep the same order as the first five HistNumCell
                    // calls in each data row.
                    listOf(
                        L.get("histProfit10", lang),
                        L.get("histProfit90", lang),
                        L.get("histClose", lang),
                        L.get("histOpenPct", lang),
                        L.get("histClosePct", lang),
                    ).forEach { text ->
                        Box(Modifier.width(colWidth).height(headerHeight).padding(horizontal = 2.dp), Alignment.Center) {
                            Text(text, color = scheme.onSurfaceVariant, fontSize = 9.5.sp, textAlign = TextAlign.Center, maxLines = 2)
                        }
                    }
                    dayNums.forEach { n ->
                        Box(Modifier.width(dayWidth).height(headerHeight), Alignment.Center) {
                            // Each day header is the day number followed by the localized short
                            // day label.
                            Text("$n${L.get("statDayShort", lang)}", color = scheme.onSurfaceVariant, fontSize = 9.5.sp)
                        }
                    }
                    // These three trailing headers match the last three HistNumCell calls, which
                    // come after the day cells.
                    listOf(
                        L.get("histPrevTurn", lang),
                        L.get("histTurn", lang),
                        L.get("histCap", lang),
                    ).forEach { text ->
                        Box(Modifier.width(colWidth).height(headerHeight).padding(horizontal = 2.dp), Alignment.Center) {
                            Text(text, color = scheme.onSurfaceVariant, fontSize = 9.5.sp, textAlign = TextAlign.Center, maxLines = 2)
                        }
                    }
                }
                rows.forEach { row ->
                    val rets = row.optJSONObject("rets")
                    Row(verticalAlignment = Alignment.Top) {
                        // The profit and open/close percentage cells pass true and a "%" suffix,
                        // the turnover cells pass only the suffix, and the close price and market
                        // cap cells pass neither.
                        HistNumCell(colWidth, rowHeight, jNum(row, "mfe10"),         colors, true,  "%")
                        HistNumCell(colWidth, rowHeight, jNum(row, "mfe90"),         colors, true,  "%")
                        HistNumCell(colWidth, rowHeight, jNum(row, "close_price"),   colors)
                        HistNumCell(colWidth, rowHeight, jNum(row, "open_pct"),      colors, true,  "%")
                        HistNumCell(colWidth, rowHeight, jNum(row, "close_pct"),     colors, true,  "%")
                        dayNums.forEach { n ->
                            val v = jNum(rets, "$n")
                            // The day cells get an empty trailing lambda, unlike the left block,
                            // whose rows forward clicks to onRowClick.
                            MxValueCell(v, dayWidth, rowHeight, scheme, colors) { }
                        }
                        HistNumCell(colWidth, rowHeight, jNum(row, "prev_turnover"), colors, suffix = "%")
                        HistNumCell(colWidth, rowHeight, jNum(row, "turnover"),      colors, suffix = "%")
                        HistNumCell(colWidth, rowHeight, jNum(row, "market_cap"),    colors)
                    }
                }
            }
        }
    }
}
