/*
 * Computes exchange price-limit fractions, looks up localized labels for formula marks, parses
 * those marks from JSON, and draws a price chart on a Compose Canvas. StockChart picks one shared
 * visible index window for candles and bubbles, derives a price range from the visible highs and
 * lows, and then paints grid, limit bands, candles and bubbles in that order, so later layers sit
 * on top. A remembered `selected` mark decides whether FormulaMarkDialog is shown; the dialog
 * builds its text through markText.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns a fraction such as 0.10. The checks run in order and the first match wins: an index gets
 * 1.0, market "BJ" beats the symbol prefixes, and a prefix beats the name test. Market and symbol
 * are uppercased first, so "bj" and "BJ" match alike.
 */
fun stockPriceLimitPct(market: String, symbol: String, name: String, isIndex: Boolean): Double {
  if (isIndex) return 1.0
  val m = market.uppercase()
  val c = symbol.uppercase()
  return when {
    m == "BJ" -> 0.30
    c.startsWith("300") || c.startsWith("301") || c.startsWith("688") -> 0.20
    // The match is a substring test on the uppercased name, so "Best Co" becomes "BEST CO" and
    // gets 0.05, the same as a name starting with "ST".
    name.uppercase().contains("ST") -> 0.05
    else -> 0.10
  }
}

/**
 * Maps a language code to label keys. All eight tables carry the same seven keys, and the {hold}
 * and {n} placeholders are filled in by FormulaMarkDialog.
 */
private val MARK_TEXT: Map<String, Map<String, String>> = mapOf(
  "cn" to mapOf(
    "buy" to "公式买入", "sell" to "持有{hold}日卖出", "signal" to "信号", "entry" to "买入",
    "hold" to "持有 {n} 日", "ret" to "收益", "close" to "关闭",
  ),
  "tw" to mapOf(
    "buy" to "公式買入", "sell" to "持有{hold}日賣出", "signal" to "訊號", "entry" to "買入",
    "hold" to "持有 {n} 日", "ret" to "收益", "close" to "關閉",
  ),
  "jp" to mapOf(
    "buy" to "公式買い", "sell" to "{hold}日保有後売り", "signal" to "シグナル", "entry" to "買い",
    "hold" to "{n}日保有", "ret" to "リターン", "close" to "閉じる",
  ),
  "en" to mapOf(
    "buy" to "Formula buy", "sell" to "Sell after {hold} days", "signal" to "Signal", "entry" to "Buy",
    "hold" to "Held {n} days", "ret" to "Return", "close" to "Close",
  ),
  "de" to mapOf(
    "buy" to "Formelkauf", "sell" to "Verkauf nach {hold} Tagen", "signal" to "Signal", "entry" to "Kauf",
    "hold" to "{n} Tage gehalten", "ret" to "Rendite", "close" to "Schließen",
  ),
  "fr" to mapOf(
    "buy" to "Achat formule", "sell" to "Vente après {hold} jours", "signal" to "Signal", "entry" to "Achat",
    "hold" to "Détenu {n} jours", "ret" to "Rendement", "close" to "Fermer",
  ),
  "es" to mapOf(
    "buy" to "Compra de fórmula", "sell" to "Venta tras {hold} días", "signal" to "Señal", "entry" to "Compra",
    "hold" to "Mantenido {n} días", "ret" to "Rentabilidad", "close" to "Cerrar",
  ),
  "ar" to mapOf(
    "buy" to "شراء بالصيغة", "sell" to "بيع بعد {hold} أيام", "signal" to "إشارة", "entry" to "شراء",
    "hold" to "الاحتفاظ {n} أيام", "ret" to "العائد", "close" to "إغلاق",
  ),
)

/**
 * An unknown language falls back to the "en" table, which is present, so the non-null assertion
 * holds. An unknown key returns the key text itself rather than failing.
 */
fun markText(lang: String, key: String): String = (MARK_TEXT[lang] ?: MARK_TEXT["en"]!!)[key] ?: key

/**
 * A null root or a missing "marks" array gives an empty list. Input order is kept, and duplicate
 * dates are not merged.
 */
fun parseFormulaMarks(root: JSONObject?): List<FormulaMark> {
  val arr = root?.optJSONArray("marks") ?: return emptyList()
  val out = ArrayList<FormulaMark>()
  for (i in 0 until arr.length()) {
    val mark = arr.optJSONObject(i) ?: continue
    val date = mark.optString("date")
    val type = mark.optString("type")
    // The type must be exactly "B" or "S". The test is case-sensitive, so "b" is dropped, as is
    // any mark with an empty or missing date.
    if (date.isEmpty() || (type != "B" && type != "S")) continue
    val formulasArr = mark.optJSONArray("formulas") ?: JSONArray()
    val formulas = ArrayList<FormulaMarkFormula>()
    for (j in 0 until formulasArr.length()) {
      val f = formulasArr.optJSONObject(j) ?: continue
      formulas.add(
        FormulaMarkFormula(
          code = f.optString("code"),
          name = f.optString("name"),
          signalDate = f.optString("signal_date"),
          entryDate = f.optString("entry_date"),
          exitDate = f.optString("exit_date"),
          hold = f.optInt("hold", 5),
          ret = if (f.has("ret") && !f.isNull("ret")) f.optDouble("ret") else null,
        )
      )
    }
    // A mark whose formulas array is missing, empty, or holds no objects is dropped.
    if (formulas.isNotEmpty()) out.add(FormulaMark(date, type, formulas))
  }
  return out
}

/**
 * Draws the visible slice of candles and bubbles, or a faint placeholder when nothing is visible.
 * zoom narrows the price range only when no positive limit is given.
 */
@Composable
fun StockChart(
  candles: List<Candle>?,
  bubbles: List<ChartPoint>?,
  limitPct: Double?,
  lang: String,
  zoom: Double = 1.0,
  modifier: Modifier = Modifier,
  modeHeight: Dp = 228.dp,
  useAspectRatio: Boolean = false,
  visibleWindowScale: Float = 1f,
  visibleWindowStart: Float = 0f,
  panOffset: Offset? = null,
  formulaMarks: List<FormulaMark> = emptyList(),
) {
  val stockColors = LocalStockColors.current
  val scheme = MaterialTheme.colorScheme
  val measurer = rememberTextMeasurer()
  val candleData = candles ?: emptyList()
  val bubbleData = bubbles ?: emptyList()
  val fullSize = max(candleData.size, bubbleData.size)
  // The scale is clamped to 1..8 and the count is rounded, with a floor of 2. For example, 100
  // points at scale 3 gives 33; scale 20 is clamped to 8, so 12.5 rounds to 13.
  val visibleCount = if (fullSize <= 0) 0 else max(2, (fullSize / visibleWindowScale.coerceIn(1f, 8f)).roundToInt())
  // Clamps the start so the window never runs past the end. For example, 100 points, a count of 33
  // and a requested start of 80 give 67.
  val start = if (fullSize <= visibleCount) 0 else visibleWindowStart.coerceIn(0f, (fullSize - visibleCount).toFloat()).roundToInt()
  // Caps the end at fullSize, so one point with a count of 2 still ends at 1.
  val end = if (fullSize <= 0) 0 else min(fullSize, start + visibleCount)
  // Candles and bubbles share one start/end, and each list's start and end are capped at its own
  // size. This lets a shorter list show fewer points, or none past its end.
  val visibleCandles = if (candleData.isEmpty()) emptyList() else candleData.subList(min(start, candleData.size), min(end, candleData.size))
  val visibleBubbles = if (bubbleData.isEmpty()) emptyList() else bubbleData.subList(min(start, bubbleData.size), min(end, bubbleData.size))
  val isGuest = visibleCandles.isEmpty() && visibleBubbles.isEmpty()
  val axisStyle = TextStyle(color = scheme.onSurfaceVariant, fontSize = 9.sp)
  val infoStyle = TextStyle(color = scheme.onSurfaceVariant, fontSize = 10.sp)
  // With useAspectRatio the chart fills its parent; otherwise it takes the full width at
  // modeHeight.
  val chartSize = if (useAspectRatio) {
    Modifier.fillMaxSize()
  } else {
    Modifier.fillMaxWidth().height(modeHeight)
  }
  // Survives recomposition. While it is non-null, the dialog at the end of this function is shown.
  var selected by remember { mutableStateOf<FormulaMark?>(null) }
  BoxWithConstraints(
    modifier = modifier.then(chartSize),
    contentAlignment = Alignment.Center,
  ) {
    Canvas(modifier = Modifier.fillMaxSize()) {
      val width = size.width
      val height = size.height
      // With nothing visible, only a faint frame and a centered "STOCK" text are drawn, and the
      // early return skips the axis and price math.
      if (isGuest) {
        drawRect(
          color = scheme.onSurface.copy(alpha = 0.06f),
          topLeft = Offset.Zero,
          size = Size(width, height),
          style = Stroke(width = 1.dp.toPx()),
        )
        drawText(
          textMeasurer = measurer,
          text = "STOCK",
          topLeft = Offset(width / 2 - 22.dp.toPx(), height / 2 - 6.dp.toPx()),
          style = TextStyle(color = scheme.onSurface.copy(alpha = 0.12f), fontSize = 14.sp, fontWeight = FontWeight.Black),
        )
        return@Canvas
      }
      // Reserves a 28dp strip on the right for price labels; the plot takes the rest of the width.
      val axis = 28.dp.toPx()
      val plot = Rect(0f, 0f, width - axis, height)
      // Spreads indices over the longer visible list, from the left edge to the right edge. For
      // example, a width of 300 with 4 points places them at 0, 100, 200 and 300; zero or one
      // point is centered. Candle i and bubble i share the same x.
      fun x(i: Int): Float = if (max(visibleCandles.size, visibleBubbles.size) <= 1) plot.left + plot.width / 2f else plot.left + plot.width * i / (max(visibleCandles.size, visibleBubbles.size) - 1)
      fun axisX(i: Int): Float = x(i)
      val highs = visibleCandles.mapNotNull { it.h } + visibleBubbles.mapNotNull { it.c }
      val lows = visibleCandles.mapNotNull { it.l } + visibleBubbles.mapNotNull { it.c }
      // Bubble prices count as both highs and lows. If no price is collected, the canvas is left
      // blank.
      val data = highs + lows
      if (data.isNotEmpty()) {
        val dataMax = data.max()
        val dataMin = data.min()
        val pct = limitPct ?: 0.0
        // With a limit, the midpoint is raised by pct and clamped into the data range. For
        // example, min 9, max 11 and pct 0.1 give 10 × 1.1 = 11. Without a limit, the anchor is
        // the first visible close, or the midpoint when there is none.
        val anchor = if (pct > 0) {
          ((dataMin + dataMax) / 2 * (1 + pct)).coerceIn(dataMin, dataMax)
        } else {
          visibleCandles.firstNotNullOfOrNull { it.c } ?: (dataMin + dataMax) / 2
        }
        val defaultPad = (dataMax - dataMin) * 0.12
        // Half-width of the price window in the no-limit branch. It is 12% of the data span but at
        // least 0.8% of the anchor, and zoom 2 halves it.
        val spread = max(defaultPad, anchor * 0.008) / zoom
        val minPrice: Double
        val maxPrice: Double
        // The bounds cover both limit lines plus 1.8% and the padded data. For example, anchor 11,
        // pct 0.1, min 9 and pad 0.24 give min(9.702, 8.76) = 8.76 and max(12.298, 11.24) =
        // 12.298.
        if (pct > 0) {
          minPrice = min(anchor * (1 - pct - 0.018), dataMin - defaultPad)
          maxPrice = max(anchor * (1 + pct + 0.018), dataMax + defaultPad)
        } else {
          minPrice = anchor - spread
          maxPrice = anchor + spread
        }
        // Falls back to 1.0 when the bounds coincide, so py never divides by zero.
        val range = (maxPrice - minPrice).takeIf { it > 0 } ?: 1.0

        // maxPrice maps to the plot top and minPrice to the bottom. Prices outside the range land
        // outside the plot.
        fun py(price: Double): Float =
          plot.top + ((maxPrice - price) / range).toFloat() * plot.height

        // Turns a return fraction relative to the anchor into a y position, with no clamping.
        fun uncappedPy(ret: Double): Float =
          py(anchor * (1 + ret))

        // price grid + axis flags
        val gridLevels = 5
        // Six lines for levels 0..5, evenly spaced from maxPrice down to minPrice. When a limit is
        // set, the top and bottom lines are drawn a little stronger.
        for (i in 0..gridLevels) {
          val y = plot.top + plot.height * i / gridLevels
          val price = maxPrice - range * i / gridLevels
          drawLine(scheme.onSurface.copy(alpha = when {
            pct > 0 && i == 0 -> 0.12f
            pct > 0 && i == gridLevels -> 0.10f
            else -> 0.055f
          }), Offset(plot.left, y), Offset(plot.right, y), 1.dp.toPx())
          // Labels go 4dp into the axis strip and are lifted 6dp to sit on their line. Prices
          // whose absolute value is 100 or more pass 0 to fmtNum; others pass 2.
          drawText(
            textMeasurer = measurer,
            text = if (abs(price) >= 100) fmtNum(price, 0) else fmtNum(price, 2),
            topLeft = Offset(plot.right + 4.dp.toPx(), y - 6.dp.toPx()),
            style = axisStyle,
          )
        }

        val up = stockColors.up
        val down = stockColors.down
        // Limits are measured from the anchor. The later non-null assertions hold because they sit
        // under the same pct > 0 check.
        val limitUp = if (pct > 0) py(anchor * (1 + pct)) else null
        val limitDown = if (pct > 0) py(anchor * (1 - pct)) else null

        // price-limit bands
        if (pct > 0) {
          // An up-colored band lies between the limits, with down-colored bands above and below.
          // Each height has a floor of 1px, since a limit line outside the plot would make the
          // height negative.
          drawRect(color = up.copy(alpha = 0.08f), topLeft = Offset(plot.left, limitUp!!), size = Size(plot.width, max(1f, (limitDown!! - limitUp))))
          drawRect(color = down.copy(alpha = 0.08f), topLeft = Offset(plot.left, plot.top), size = Size(plot.width, max(1f, (limitUp - plot.top))))
          drawRect(color = down.copy(alpha = 0.08f), topLeft = Offset(plot.left, limitDown), size = Size(plot.width, max(1f, (plot.bottom - limitDown))))
          drawLine(up.copy(alpha = 0.42f), Offset(plot.left, limitUp), Offset(plot.right, limitUp), 1.dp.toPx(), pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 5.dp.toPx())))
          drawLine(down.copy(alpha = 0.42f), Offset(plot.left, limitDown), Offset(plot.right, limitDown), 1.dp.toPx(), pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 5.dp.toPx())))
        }

        // candles
        val candleWidth = (plot.width / max(1, visibleCandles.size) * 0.42f).coerceIn(2.dp.toPx(), 8.dp.toPx())
        visibleCandles.forEachIndexed { i, c ->
          val o = c.o
          val h = c.h
          val l = c.l
          val cl = c.c
          val cx = axisX(i)
          // A close equal to the open counts as up.
          val color = if (cl >= o) up else down
          val a = 0.52f
          // The wick runs from high to low; the body is an outlined rounded rectangle whose
          // gradient fades to 36% of the alpha.
          drawLine(color.copy(alpha = a), Offset(cx, py(h)), Offset(cx, py(l)), 1.dp.toPx())
          val top = py(max(o, cl))
          // The body height has a floor of 2px, so an equal open and close still shows.
          val bot = py(min(o, cl))
          drawRoundRect(
            brush = androidx.compose.ui.graphics.Brush.verticalGradient(listOf(color.copy(alpha = a), color.copy(alpha = a * 0.36f)), top, bot),
            topLeft = Offset(cx - candleWidth / 2, top),
            size = Size(candleWidth, max(2f, bot - top)),
            androidx.compose.ui.geometry.CornerRadius(1.2.dp.toPx()),
            style = Stroke(0.9.dp.toPx()),
          )
        }

        // bubbles (no numbers)
        visibleBubbles.forEachIndexed { i, b ->
          val pt = b.c
          val cx = axisX(i)
          // The last visible bubble uses the primary color; the rest use tertiary.
          val color = if (i == visibleBubbles.lastIndex) scheme.primary else scheme.tertiary
          // ChartPoint carries no return, so every bubble sits at its own price.
          val ret: Double? = null
          val y = if (ret != null && abs(ret) > pct && pct > 0) uncappedPy(ret).coerceIn(plot.top, plot.bottom) else py(pt)
          // A stem runs down to the plot bottom, then an 8dp disc, a 4dp surface hole and a 13dp
          // outline ring are drawn at the price.
          drawLine(color.copy(alpha = 0.24f), Offset(cx, y), Offset(cx, plot.bottom), 1.dp.toPx())
          drawCircle(color, 8.dp.toPx(), Offset(cx, y))
          drawCircle(scheme.surface, 4.dp.toPx(), Offset(cx, y))
          drawCircle(color.copy(alpha = 0.24f), 13.dp.toPx(), Offset(cx, y), style = Stroke(1.dp.toPx()))
        }
      }
    }
  }

  // Placed after the chart so the dialog opens over it; closing the dialog clears `selected`.
  selected?.let { FormulaMarkDialog(it, lang) { selected = null } }
}

/** The dialog of a tapped formula mark: its formulas with signal, entry, hold and return. */
@Composable
fun FormulaMarkDialog(selectedMark: FormulaMark, lang: String, onClose: () -> Unit) {
  val scheme = MaterialTheme.colorScheme
  run {
    AlertDialog(
      onDismissRequest = onClose,
      confirmButton = { TextButton(onClick = onClose) { Text(markText(lang, "close")) } },
      title = {
        val date = selectedMark.date
        val headline = markText(lang, if (selectedMark.type == "B") "buy" else "sell")
        Text("$date · ${headline.replace("{hold}", (selectedMark.formulas.firstOrNull()?.hold ?: 5).toString())}", fontWeight = FontWeight.SemiBold)
      },
      text = {
        Column(
          modifier = Modifier
            .heightIn(max = 320.dp)
            .verticalScroll(rememberScrollState()),
        ) {
          selectedMark.formulas.forEach { f ->
            val name = f.name.ifEmpty { f.code }
            Text(name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Buy lines show the signal and entry dates. Sell lines show the hold count and, when
            // present, the return as stored with one decimal, so 3.46 shows as 3.5%. The
            // formatting uses the default locale, so the decimal separator can differ.
            val detail = if (selectedMark.type == "B") {
              "${markText(lang, "signal")} ${f.signalDate} · ${markText(lang, "entry")} ${f.entryDate}"
            } else {
              "${markText(lang, "hold").replace("{n}", f.hold.toString())}${if (f.ret != null) " · ${markText(lang, "ret")} ${"%.1f".format(f.ret)}%" else ""}"
            }
            Text(detail, color = scheme.onSurfaceVariant, fontSize = 11.sp)
            // Adds an 8dp gap after each formula. The column above it is capped at 320dp and
            // scrolls.
            Spacer(Modifier.height(8.dp))
          }
        }
      },
    )
  }
}
