/*
 * Draws a stock chart in Compose. StockChart cuts the visible window out of the full bar or minute
 * series using zoom and panStart, then builds a StockChartBoxContent and invokes it inside
 * BoxWithConstraints. The content draws on one Canvas: the price range, grid and axis labels, then
 * either candles with moving averages or a minute line with its volume-weighted average, then
 * volume bars and an optional crosshair. For candles it also places clickable marker boxes over
 * the canvas. Tapping a marker writes it into a shared MutableState, and StockChart reads that
 * state to show FormulaMarkDialog.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds every input for one render of the chart window. cdl and pts are already sliced to the
 * visible window. Exactly one of them drives drawing: a non-empty cdl selects candle mode,
 * otherwise pts is used. selectedMark is owned by the caller and is written only when a marker is
 * tapped.
 */
internal class StockChartBoxContent(
    private val empty: Boolean,
    private val lang: String,
    private val cs: ColorScheme,
    private val sizeMod: Modifier,
    private val cdl: List<Candle>,
    private val pts: List<ChartPoint>,
    private val preClose: Double?,
    private val priceLimitPct: Double,
    private val zoom: Float,
    private val stock: StockColors,
    private val measurer: TextMeasurer,
    private val axisStyle: TextStyle,
    private val labelStyle: TextStyle,
    private val cross: Offset?,
    private val marks: List<FormulaMark>,
    private val selectedMark: MutableState<FormulaMark?>
) {
    /**
     * Takes the BoxWithConstraints scope so the marker overlay can read its pixel size. The Canvas
     * itself learns its size from sizeMod.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // If both series are empty, only the text is shown and nothing is drawn.
        if (empty) {
            Text(
                L.get("noData", lang),
                color = cs.onSurfaceVariant,
                fontSize = 12.sp
            )
            return
        }
        Canvas(sizeMod) {
            val w = size.width
            val h = size.height
            val candle = cdl.isNotEmpty()
            // Side margins are in dp and scaled to pixels. Minute mode reserves 56dp on the right
            // for the percent labels. The marker overlay below hard-codes the candle values 46 and
            // 8, so those must stay in step.
            val left = (if (candle) 46f else 54f) * density
            val right = (if (candle) 8f else 56f) * density
            // 10dp is taken off the height first. The volume band gets 28% of the rest, and the
            // price area kH is the remaining 72%.
            val volH = (h - 10f * density) * 0.28f
            val kH = h - 10f * density - volH
            val cw = w - left - right
            // Stops drawing when the plot width is 4px or less, so sizes and divisions below never
            // go negative or near zero.
            if (cw <= 4f) return@Canvas

            // Maps a value to a y coordinate with a fixed 7px inset at the top and bottom (these
            // insets are not scaled by density). For example, v equal to lo lands at kH-7, and
            // lo+range lands at 7.
            fun y(v: Double, lo: Double, range: Double) = 7f + (kH - 14f) - (((v - lo) / range).toFloat() * (kH - 14f))
            // A single element is centred, which avoids dividing by size-1 = 0.
            fun <T> x(i: Int, list: List<T>) = if (list.size == 1) left + cw / 2 else left + cw * (i.toFloat() / (list.size - 1))
            // Positions a time slot across the plot width relative to the visible slot window
            // lo..lo+slots.
            fun slotX(slot: Int, lo: Int, slots: Int) = left + cw * ((slot - lo).toFloat() / slots)

            // Turns an "H:MM" or "HH:MM" label into a slot within the 240-slot session. For
            // example, "10:00" is 600 minutes, giving slot 30. "13:30" is 810 minutes, giving
            // 810-780+120 = 150. Both 11:30 and 13:00 map to slot 120. A time outside both ranges,
            // or an unparsable label, returns null.
            fun slotOf(label: String): Int? {
                val m = "^(\\d{1,2}):(\\d{2})$".toRegex().find(label.trim()) ?: return null
                val min = m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
                return when {
                    min in 9 * 60 + 30..11 * 60 + 30 -> min - (9 * 60 + 30)
                    min in 13 * 60..15 * 60 -> min - (13 * 60) + 120
                    else -> null
                }
            }

            // Inverse of slotOf. For example, slot 60 gives 630 minutes, shown as "10:30". Slot
            // 180 gives 13*60+60 = 840, shown as "14:00". Slot 120 gets the combined label.
            fun slotLabel(slot: Int): String {
                if (slot == 120) return "11:30/13:00"
                val min = if (slot <= 120) 9 * 60 + 30 + slot else 13 * 60 + slot - 120
                return "%02d:%02d".format(min / 60, min % 60)
            }

            // closes is never empty here, because the empty case returned earlier. That lets max()
            // and min() below run without a guard.
            val closes = if (candle) cdl.map { it.c } else pts.map { it.c }
            val vols = if (candle) cdl.map { it.v } else pts.map { it.v }
            var hi = closes.max()
            var lo = closes.min()
            if (candle) {
                hi = maxOf(hi, cdl.maxOf { it.h })
                lo = minOf(lo, cdl.minOf { it.l }) // 纵轴必须容纳真实高低点。
            }
            // 分时有昨收时纵轴以昨收为中心对称，半幅按档位上取并以价限封顶；
            // 偏离超过 1.05×价限时回退到数据范围。
            val preClose = preClose?.takeIf { it.isFinite() && it > 0 }
            // Worked example: preClose 10 with the farthest close at 10.3. Then dev = 0.03, need =
            // 0.045, step = 0.0025, bound = 18 × 0.0025 = 0.045, so the axis runs from 9.55 to
            // 10.45.
            if (!candle && preClose != null) {
                // dev is the largest relative distance of any close from preClose.
                val dev = closes.maxOf { abs(it - preClose) } / preClose
                val need = max(0.005, 1.5 * dev)
                // Coarser steps are used for wider moves, so the half-range snaps to round
                // fractions.
                val step = (when {
                    need <= 0.05 -> 0.0025
                    need <= 0.10 -> 0.01
                    else -> 0.025
                })
                // cap is kept at least one step, so a priceLimitPct of zero or below still leaves
                // a usable bound. The 1e-9 subtracted before ceil keeps an exact multiple such as
                // 18 × 0.0025 from rounding up to 19 steps.
                val cap = priceLimitPct.coerceAtLeast(step)
                // 半幅按档位上取，再以价限封顶。
                val bound = (max(0.005, ceil(max(0.0, need - 1e-9) / step) * step)
                    .coerceAtMost(cap))
                // With a 0.10 limit, this fallback triggers once a close is more than 10.5% away
                // from preClose.
                if (dev > cap * 1.05) {
                    // 偏离超出价限：按数据范围（含昨收）上下各外扩 12%。
                    val maxHi = maxOf(closes.max(), preClose)
                    val minLo = minOf(closes.min(), preClose)
                    val pad = max(maxHi - minLo, preClose * 0.01) * 0.12
                    hi = maxHi + pad
                    // The lower edge is floored at 0.01, so the axis never reaches zero or below.
                    lo = maxOf(0.01, minLo - pad)
                } else {
                    lo = preClose * (1 - bound)
                    hi = preClose * (1 + bound)
                }
            } else {
                // 把参考线也纳入范围。
                preClose?.let { hi = maxOf(hi, it); lo = minOf(lo, it) }
                // Pads each side by 6% of the span, or 0.1% of hi if that is larger, so flat data
                // still gets some height.
                val t = maxOf((hi - lo) * 0.06, hi * 0.001)
                hi += t
                lo -= t
            }
            // Guards the divisions in y() and in the crosshair when hi equals lo.
            val range = (hi - lo).takeIf { it > 0 } ?: 1.0
            // 分时用时间轴：真实交易时刻 / 240 槽，午休自然空出；K 线是交易日，仍按索引。
            val slots = if (candle) emptyList() else pts.map { slotOf(it.t) }
            // At zoom 1 the axis spans the whole 0–240 session. When zoomed, it spans the first to
            // last mapped slot of the visible points, falling back to 0 or 240 if none map.
            val slotLo = if (zoom <= 1.01f) 0 else slots.filterNotNull().firstOrNull() ?: 0
            val slotHi = if (zoom <= 1.01f) 240 else slots.filterNotNull().lastOrNull() ?: 240
            // Floored at 1 so slotX never divides by zero when the window covers a single slot.
            val slotSpan = maxOf(1, slotHi - slotLo)
            // 分时量为累计量，须作差分（负差按 0 计）。
            val dvols = if (candle) vols
                else vols.mapIndexed { i, v -> max(0.0, v - if (i > 0) vols[i - 1] else 0.0) }
            // For example, cumulative volumes [100, 250, 240] become [100, 150, 0]. volMax is at
            // least 1 so all-zero volume does not divide by zero.
            val volMax = dvols.max().coerceAtLeast(1.0)

            // 以昨收为界，上方铺 up 色、下方铺 down 色的 3.5% 底纹。
            if (!candle && preClose != null) {
                // py is clamped into the price area, so both tint rectangles keep a non-negative
                // height.
                val py = y(preClose, lo, range).coerceIn(7f, kH - 7f)
                drawRect(stock.up.copy(alpha = 0.035f), Offset(left, 7f), Size(cw, py - 7f))
                drawRect(stock.down.copy(alpha = 0.035f), Offset(left, py), Size(cw, kH - 7f - (py - 7f)))
            }

            // Nine horizontal grid lines split the price area into eighths. Line i is labelled hi
            // - range×i/8, so the top line shows hi and the bottom line shows lo.
            for (i in 0..8) {
                val gy = 7f + (kH - 14f) * i / 8
                drawLine(stock.line, Offset(left, gy), Offset(w - right, gy), strokeWidth = 1f)
                val v = hi - range * i / 8
                val g = if (!candle && preClose != null) { // 分时左价右涨跌幅
                    val l = "%.2f".format(v)
                    val d = measurer.measure(l, axisStyle)
                    drawText(d, topLeft = Offset(left - 6f - d.size.width, gy - d.size.height / 2f))
                    // Percent is measured against preClose. For example, 10.45 over 10 gives
                    // "+4.5%". Zero and negative values get no plus sign.
                    val pct = (v / preClose - 1) * 100
                    val rl = "%.1f%%".format(pct).let { if (pct > 0) "+$it" else it }
                    measurer.measure(rl, axisStyle)
                } else measurer.measure("%.2f".format(v), axisStyle)
                // In minute mode with preClose, the label from the branch is the percent and goes
                // into the right margin. Otherwise it is the price, right-aligned against the
                // plot's left edge.
                val x = if (!candle && preClose != null) w - right + 6f else left - 6f - g.size.width
                drawText(g, topLeft = Offset(x, gy - g.size.height / 2f))
            }

            // 昨收参考线：虚线，落在价格区内才画。
            if (preClose != null) {
                val py = y(preClose, lo, range)
                // Checked before drawing because the fallback range can leave preClose outside the
                // price area.
                if (py in 7f..(kH - 7f)) {
                    drawLine(
                        cs.onSurfaceVariant.copy(alpha = 0.9f), Offset(left, py), Offset(w - right, py),
                        strokeWidth = 1.2f * density,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f))
                    )
                }
            }

            // Time ticks start at the first multiple of 30 above slotLo and stop before slotHi.
            // Only multiples of 60 get a label, clamped inside the plot so it is not clipped.
            if (!candle) {
                // 横向时间刻度：每 30 槽一线，整点标注（11:30/13:00 合刻），恒显首尾。
                for (slot in ((slotLo / 30) + 1) * 30 until slotHi step 30) {
                    val gx = slotX(slot, slotLo, slotSpan)
                    drawLine(stock.line, Offset(gx, 7f), Offset(gx, h), strokeWidth = 1f)
                    if (slot % 60 == 0) {
                        val g = measurer.measure(slotLabel(slot), axisStyle)
                        drawText(
                            g, topLeft = Offset(
                                (gx - g.size.width / 2f).coerceIn(left, w - right - g.size.width), h - g.size.height
                            )
                        )
                    }
                }
                // The window's first and last times are always labelled, pinned to the left and
                // right plot edges.
                val gl = measurer.measure(slotLabel(slotLo), axisStyle)
                drawText(gl, topLeft = Offset(left, h - gl.size.height))
                val gr = measurer.measure(slotLabel(slotHi), axisStyle)
                drawText(gr, topLeft = Offset(w - right - gr.size.width, h - gr.size.height))
            }

            if (candle) {
                // The body width is the per-bar spacing minus a 1.4px gap, but never less than
                // 1.4px.
                val bodyW = (cw / cdl.size - 1.4f).coerceAtLeast(1.4f)
                cdl.forEachIndexed { i, c ->
                    val cx = x(i, closes)
                    // A bar counts as up when its c is at least its o. The colour is shared by the
                    // wick, the body and the volume bar.
                    val up = c.c >= c.o
                    val col = if (up) stock.up else stock.down
                    drawLine(col, Offset(cx, y(c.h, lo, range)), Offset(cx, y(c.l, lo, range)), strokeWidth = density * 1f)
                    val top = y(max(c.o, c.c), lo, range)
                    val bottom = y(min(c.o, c.c), lo, range)
                    // The body is at least 1px tall, so a bar whose o equals c still shows.
                    drawRect(col, Offset(cx - bodyW / 2, top), Size(bodyW, max(1f, bottom - top)))
                    
                    // Candle volume is per bar, scaled against the largest bar volume (volMax).
                    val v = (c.v / volMax).toFloat() * (volH - 8f)
                    // Volume bars rise from the canvas bottom. The tallest one reaches volH-8 px.
                    drawRect(col, Offset(cx - bodyW / 2, h - v), Size(bodyW.coerceAtLeast(1f), v))
                }
                // 均线 MA5/MA10/MA20。
                listOf(5 to stock.ma5, 10 to stock.ma10, 20 to stock.ma20).forEach { (n, col) ->
                    val p = Path()
                    // The path starts at the first bar with n closes behind it. Each point
                    // averages the last n closes, recomputed from a sublist every time.
                    var started = false
                    closes.forEachIndexed { i, _ ->
                        if (i >= n - 1) {
                            val m = closes.subList(i - n + 1, i + 1).average()
                            val cx = x(i, closes)
                            val cy = y(m, lo, range)
                            if (!started) {
                                p.moveTo(cx, cy)
                                started = true
                            } else {
                                p.lineTo(cx, cy)
                            }
                        }
                    }
                    // Nothing is drawn for an average longer than the visible bar count.
                    if (started) drawPath(p, col, style = Stroke(width = density * 1f))
                }
                // The legend is laid out left to right along the top edge, each label 4px after
                // the previous one.
                var lx = left + 4f
                listOf("MA5" to stock.ma5, "MA10" to stock.ma10, "MA20" to stock.ma20).forEach { (t, col) ->
                    val g = measurer.measure(t, labelStyle)
                    drawText(g, topLeft = Offset(lx, 0f))
                    lx += g.size.width + 4f
                }
            } else {
                // 价格线：收于昨收（无昨收时为首价）之上用 up 色，否则 down 色。
                val lineCol = if (closes.last() >= (preClose ?: closes.first())) stock.up else stock.down
                val pricePath = Path()
                var drawn = false
                closes.forEachIndexed { i, v ->
                    val sl = slots.getOrNull(i) ?: return@forEachIndexed
                    // Points outside the slot window are skipped. Because of the skip, the path
                    // joins across any skipped or unmapped points.
                    if (sl < slotLo || sl > slotHi) return@forEachIndexed
                    val cx = slotX(sl, slotLo, slotSpan)
                    val cy = y(v, lo, range)
                    if (!drawn) {
                        pricePath.moveTo(cx, cy)
                        drawn = true
                    } else {
                        pricePath.lineTo(cx, cy)
                    }
                }
                if (drawn) drawPath(pricePath, lineCol, style = Stroke(width = density * 1.6f))
                // 日内均价线：以差分量加权的累计均价（VWAP）。
                var cv = 0.0
                // cv and ca are running totals of volume and volume×price, and lv is the previous
                // cumulative volume. Until any volume arrives, the average equals the close
                // itself.
                var ca = 0.0
                var lv = 0.0
                val avg = closes.mapIndexed { i, cp ->
                    val dv = max(0.0, vols[i] - lv)
                    lv = vols[i]
                    cv += dv
                    ca += dv * cp
                    if (cv > 0) ca / cv else cp
                }
                val p = Path()
                var a = false
                avg.forEachIndexed { i, v ->
                    val sl = slots.getOrNull(i) ?: return@forEachIndexed
                    if (sl < slotLo || sl > slotHi) return@forEachIndexed
                    val cx = slotX(sl, slotLo, slotSpan)
                    val cy = y(v, lo, range)
                    if (!a) {
                        p.moveTo(cx, cy)
                        a = true
                    } else {
                        p.lineTo(cx, cy)
                    }
                }
                if (a) drawPath(p, stock.brand, style = Stroke(width = density * 1f))
                // One bar width per slot, with a 0.4px gap and at least 1px wide.
                val barW = (cw / slotSpan - 0.4f).coerceAtLeast(1f)
                closes.forEachIndexed { i, c ->
                    val sl = slots.getOrNull(i) ?: return@forEachIndexed // 无法映射到时间槽的点不画柱
                    if (sl < slotLo || sl > slotHi) return@forEachIndexed
                    val cx = slotX(sl, slotLo, slotSpan)
                    val v = (dvols[i] / volMax).toFloat() * (volH - 8f)
                    // The bar colour compares each close with the previous one. The first point
                    // compares with itself, so it counts as up.
                    val prev = if (i > 0) closes[i - 1] else c
                    drawRect(if (c >= prev) stock.up else stock.down, Offset(cx - barW / 2, h - v), Size(barW, v))
                }
            }

            // cross is in canvas pixels. It is clamped into the plot, so a touch in the margins
            // still lands on an edge.
            if (cross != null && closes.isNotEmpty()) {
                val cx = cross.x.coerceIn(left, w - right)
                val cy = cross.y.coerceIn(4f, kH)
                val dash = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
                drawLine(cs.onSurfaceVariant, Offset(cx, 0f), Offset(cx, h), strokeWidth = 1f, pathEffect = dash)
                drawLine(cs.onSurfaceVariant, Offset(left, cy), Offset(w - right, cy), strokeWidth = 1f, pathEffect = dash)
                // Inverts y(): cy = 7 gives hi, and cy = kH-7 gives hi-range.
                val price = hi - (cy - 7f) / (kH - 14f) * range
                val pt = measurer.measure("%.2f".format(price), TextStyle(color = cs.surface, fontSize = 9.sp))
                // The price tag sits in the left margin, just outside the plot area.
                val px = left - 6f - pt.size.width - 6f
                drawRect(
                    cs.onSurfaceVariant,
                    Offset(px, cy - pt.size.height / 2f - 2f),
                    Size(pt.size.width + 8f, pt.size.height + 4f)
                )
                drawText(pt, topLeft = Offset(px + 4f, cy - pt.size.height / 2f))
                val i = if (!candle && slots.isNotEmpty()) {
                    // Converts the x position back to a slot and picks the point with the nearest
                    // mapped slot. For example, with slotLo 0 and slotSpan 240, the middle of the
                    // plot gives slot 120. If no slot maps, the index is 0.
                    val sl = (slotLo + (cx - left) / cw * slotSpan).roundToInt()
                    slots.withIndex().filter { it.value != null }
                        .minByOrNull { kotlin.math.abs(it.value!! - sl) }?.index ?: 0
                } else ((cx - left) / cw * (closes.size - 1)).toInt().coerceIn(0, closes.size - 1)
                val date = if (candle) cdl.getOrNull(i)?.d else pts.getOrNull(i)?.t
                // When the chosen element has no label, the date tag is skipped.
                val dateText = date ?: ""
                if (dateText.isNotEmpty()) {
                    val datePt = measurer.measure(
                        dateText,
                        TextStyle(color = cs.surface, fontSize = 9.sp)
                    )
                    // 日期标签：onSurfaceVariant 底块 + surface 字，与价格标签一致。
                    val dx = (cx - datePt.size.width / 2f).coerceIn(left, w - right - datePt.size.width)
                    // The date tag is drawn over the bottom edge, on top of the time axis labels.
                    val dy = h - datePt.size.height - 1f
                    drawRect(cs.onSurfaceVariant, Offset(dx - 3f, dy - 1f), Size(datePt.size.width + 6f, datePt.size.height + 3f))
                    drawText(datePt, topLeft = Offset(dx, dy))
                }
            }
        }
        // This overlay recomputes the canvas's candle-mode layout and range in pixels. It must
        // give the same x and y as the Canvas for markers to line up.
        if (cdl.isNotEmpty() && marks.isNotEmpty()) {
            val density = LocalDensity.current
            val pxPerDp = density.density
            val w = with(density) { scope.maxWidth.toPx() }
            // Uses the constraint size in place of the Canvas size. The two match because the
            // chart box has a fixed height and the Canvas fills it.
            val h = with(density) { scope.maxHeight.toPx() }
            val left = 46f * pxPerDp
            val right = 8f * pxPerDp
            val plotH = h - 10f * pxPerDp
            val kH = plotH - 0.28f * plotH
            val cw = w - left - right
            val preClose = preClose?.takeIf { it.isFinite() && it > 0 }
            val hi = maxOf(cdl.maxOf { it.h }, preClose ?: Double.NEGATIVE_INFINITY)
            val lo = minOf(cdl.minOf { it.l }, preClose ?: Double.POSITIVE_INFINITY)
            val padded = max((hi - lo) * 0.06, hi * 0.001)
            val top = hi + padded
            val bottom = lo - padded
            val range = (top - bottom).takeIf { it > 0 } ?: 1.0
            // Maps each bar's d to its index. With duplicate d values the last bar wins. A mark
            // whose date is outside the visible window is skipped.
            val idx = cdl.withIndex().associate { it.value.d to it.index }
            
            Box(Modifier.fillMaxSize()) {
                marks.forEach { mark ->
                    val i = idx[mark.date] ?: return@forEach
                    val c = cdl[i]
                    val isBuy = mark.type == "B"
                    val markerSize = 40.dp
                    val half = markerSize / 2
                    // Same x as x(i, closes) in the Canvas.
                    val targetX = left + cw * if (cdl.size == 1) 0.5f else i.toFloat() / (cdl.size - 1)
                    val y = 7f + (kH - 14f) - ((((if (isBuy) c.l else c.h) - bottom) / range).toFloat() * (kH - 14f))
                    // The pin is offset 18dp below its bar's l for type "B", and 18dp above its h
                    // otherwise. It is then kept at least 22dp inside the price area.
                    val pinY = if (isBuy) y + 18f * pxPerDp else y - 18f * pxPerDp
                    val boundedY = pinY.coerceAtMost(kH - 22f * pxPerDp).coerceAtLeast(22f * pxPerDp)
                    Box(
                        Modifier.offset(x = (targetX / pxPerDp).dp - half, y = (boundedY / pxPerDp).dp - half).size(markerSize).clickable {
                            selectedMark.value = mark
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            Modifier.size(20.dp).clip(CircleShape).background(Color(if (isBuy) 0xFF3B82F6 else 0xFFF59E0B)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (isBuy) "B" else "S",
                                color = if (isBuy) Color.White else Color(0xFF161A23),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The stock chart: the minute line with its average and volume, or candles with MA5/10/20 and
 * volume; the crosshair; formula marks on candles (a tap opens FormulaMarkDialog). zoom and
 * panStart choose the visible window (the gesture helpers keep them in range).
 */
@Composable
fun StockChart(
    bars: List<Candle>?,
    minutePoints: List<ChartPoint>? = null,
    preClose: Double? = null,
    lang: String,
    limitPct: Double = 0.10,
    height: Dp = 228.dp,
    modifier: Modifier = Modifier,
    showZoomHint: Boolean = false,
    zoom: Float = 1f,
    panStart: Float = 0f,
    cross: Offset? = null,
    formulaMarks: List<FormulaMark> = emptyList(),
) {
    val cs = MaterialTheme.colorScheme
    val all = bars.orEmpty(); val allPts = minutePoints.orEmpty()
    val total = max(all.size, allPts.size)
    // Zoom is clamped to 1–8, and at least two elements are kept. For example, 240 points at zoom
    // 4 show 60.
    val count = max(2, (total / zoom.coerceIn(1f, 8f)).roundToInt())
    // panStart is rounded and clamped so the window never runs past the end. With 240 points and a
    // count of 60, from stays within 0..180.
    val from = panStart.roundToInt().coerceIn(0, max(0, total - count))
    val cdl = all.drop(from).take(count); val pts = allPts.drop(from).take(count)
    // Survives recomposition. It is non-null only between a marker tap and the dialog's dismiss.
    val selected = remember { mutableStateOf<FormulaMark?>(null) }
    val axisStyle = TextStyle(color = cs.onSurfaceVariant, fontSize = 9.sp)
    BoxWithConstraints(modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
        // The empty flag is true only when neither series has elements in the window. labelStyle
        // is axisStyle at 9.5sp.
        StockChartBoxContent(cdl.isEmpty() && pts.isEmpty(), lang, cs, Modifier.fillMaxSize(), cdl, pts, preClose, limitPct, zoom,
            LocalStockColors.current, rememberTextMeasurer(), axisStyle, axisStyle.copy(fontSize = 9.5.sp), cross, formulaMarks, selected)(this)
        // The zoom badge appears only above 1.02×, so tiny gesture drift does not show it.
        if (showZoomHint && zoom > 1.02f) Text("%.1fx".format(zoom), color = cs.primary, fontSize = 11.sp, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp))
    }
    // The dialog's dismiss callback clears the state, which removes the dialog on the next
    // recomposition.
    selected.value?.let { FormulaMarkDialog(it, lang) { selected.value = null } }
}
