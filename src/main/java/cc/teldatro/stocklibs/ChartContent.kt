/*
 * Draws a stock chart for the selected period, either as intraday minute points or as candles
 * looked up by period key, and lays status text over it. The class holds its states as
 * MutableState objects and reads them through delegated properties, so each call to invoke reads
 * the current values. Zoom, pan-start and crosshair states are handed to the gesture handler for
 * writing and read back as plain values for drawing. The retry text writes only to barTick.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Only the states are held here; the caller decides when they change.
 */
private class ChartContent(
    private val periodState: MutableState<String>,
    private val minuteState: MutableState<JSONObject?>,
    private val barsState: MutableState<Map<String, List<Candle>>>,
    private val q: JSONObject?,
    private val market: String,
    private val symbol: String,
    private val name: String,
    private val qq: JSONObject?,
    private val lang: String,
    private val colorScheme: ColorScheme,
    private val zoomState: MutableState<Float>,
    private val panStartState: MutableState<Float>,
    private val crossState: MutableState<Offset?>,
    private val formulaMarksState: MutableState<List<FormulaMark>>,
    private val loadingState: MutableState<Boolean>,
    private val barsLoadingState: MutableState<Boolean>,
    private val barsFailedState: MutableState<Boolean>,
    private val barTickState: MutableState<Int>,
) {
    private val period by periodState
    private val minute by minuteState
    private val bars by barsState
    private val zoom by zoomState
    private val panStart by panStartState
    private val cross by crossState
    private val formulaMarks by formulaMarksState
    private val loading by loadingState
    private val barsLoading by barsLoadingState
    private val barsFailed by barsFailedState
    /**
     * barTick is the only var delegate, because the retry click increments it, and that write goes
     * straight into barTickState.
     */
    private var barTick by barTickState

    @Composable
    operator fun invoke(m: Modifier) {
        // Minute points are parsed only on the minute view, so other periods get an empty list.
        val pts = if (period == "minute") parsePoints(minute?.optJSONArray("points")) else emptyList()
        val cdl = if (period != "minute") bars[period] else null
        // The count of whichever series is in use, e.g. 240 minute points with no candles gives
        // 240, and 500 day candles with no points gives 500.
        val total = maxOf(pts.size, cdl?.size ?: 0)
        BoxWithConstraints(m) {
            // Held at 1 or more so the gesture handler never gets a zero width.
            val widthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            // If qq is null, the depth check is false, because optInt is never called. Gestures
            // restart when the period or total changes, and the handler is rebuilt when the total
            // or width changes. Formula marks are passed only on the day view.
            StockChart(
                bars = cdl,
                minutePoints = if (period == "minute") pts else null,
                // The minute feed's preClose only applies on the minute view; otherwise fall back to the quote
                preClose = minute?.let { numOf(it, "preClose") }?.takeIf { period == "minute" } ?: numOf(q, "prev_close"),
                lang = lang,
                limitPct = stockPriceLimitPct(market, symbol, name, qq?.optInt("depth_levels", 1) == 0),
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(
                        period,
                        total,
                        remember(total, widthPx) { panZoomGesture(total, widthPx, crossState, zoomState, panStartState) },
                    ),
                showZoomHint = true,
                zoom = zoom,
                panStart = panStart,
                cross = cross,
                formulaMarks = if (period == "day") formulaMarks else emptyList(),
            )
            // The overlay appears only when there is nothing to draw and the main loading flag is
            // off.
            if (total <= 0 && !loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Candle loading and failure apply only to non-minute periods, so an empty
                    // minute view always shows noData.
                    if (period != "minute" && barsLoading) {
                        LoadingBox(L.get("loading", lang))
                    } else if (period != "minute" && barsFailed) {
                        // A tap bumps barTick and adds nothing else.
                        Text(
                            L.get("loadFail", lang) + " · " + L.get("retry", lang),
                            color = colorScheme.primary,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clickable { barTick++ }
                                .padding(12.dp),
                        )
                    } else {
                        Text(
                            L.get("noData", lang),
                            color = colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // Always drawn at the bottom left, 54dp in.
            Text(
                L.get("chartZhint", lang),
                color = colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 54.dp, bottom = 2.dp),
            )
        }
    }

}
