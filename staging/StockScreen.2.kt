/*
 * Helpers for a stock screen. upsertMinute merges live minute ticks into a capped chart series.
 * hmToMin turns clock text into minutes since midnight. DepthRow draws one order-book level, with
 * a background bar sized against the largest volume and a price colored against a reference price.
 * The two parsers turn JSON arrays into candle and point lists for the charts.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray
import org.json.JSONObject

// 분봉 실시간 한 점으로 [cur]를 갱신한다. 같은 분이면 마지막 점을 [t]·[p]·[v]로 덮어쓰고,
// 새 분이면 덧붙인다. 시간이 [cur]의 마지막보다 과거면 무시(역행 방지).
// 최근 241점 윈도우로 자른다.
private fun upsertMinute(
    cur: List<ChartPoint>,
    t: String,
    p: Double,
    v: Double,
): List<ChartPoint> {
    // An empty series starts with this single point, so there is nothing to compare or trim.
    if (cur.isEmpty()) return listOf(ChartPoint(t, p, v))
    val last = cur.last()
    return when {
        // Replacing in place keeps the size unchanged, so this branch never trims.
        last.t == t -> cur.toMutableList().also { it[it.size - 1] = ChartPoint(t, p, v) }
        // Times are compared as strings, so order holds only when they share one fixed width. For
        // example, "09:05" < "10:00", but "9:05" sorts after "10:00". Appending to 241 points
        // drops the oldest, keeping 241.
        t > last.t -> (cur + ChartPoint(t, p, v)).takeLast(241)
        else -> cur
    }
}

// "H:mm"/"HH:mm"을 자정부터의 분 단위로. 형식이 어긋나면 null.
private fun hmToMin(t: String): Int? {
    // The whole trimmed string must match: one or two hour digits, then exactly two minute digits.
    // "9:05" gives 545. Values are not range-checked, so "25:99" gives 1599.
    val m = Regex("""^(\d{1,2}):(\d{2})$""").find(t.trim()) ?: return null
    val h = m.groupValues[1].toInt()
    val mi = m.groupValues[2].toInt()
    return h * 60 + mi
}

// 호가 한 줄: 라벨+단계, 가격, 잔량(100주 단위).
// [max]=가장 큰 잔량(막대 비율 기준), [mid]=기준 가격(가격 색 판정용, null=판정 안 함).
// 연한 막대는 잔량 비율을 채움폭으로 깔아 두께를 한눈에 보여준다.
@Composable
private fun DepthRow(
    level: JSONObject?,
    label: String,
    barColor: Color,
    colors: StockColors,
    side: String,
    max: Double = 0.0,
    mid: Double? = null
) {
    if (level == null) return
    val colorScheme = MaterialTheme.colorScheme
    // A missing volume counts as 0, which leaves the bar empty. A missing price leaves p null,
    // which turns off price coloring.
    val vol = numOf(level, "volume") ?: 0.0
    val p = numOf(level, "price")
    // For example, 3000 against a max of 12000 gives 0.25. A volume above max is clamped to full
    // width, and a max of 0 means no bar.
    val ratio = if (max > 0) (vol / max).coerceIn(0.0, 1.0).toFloat() else 0f
    // 가격 색: 기준가[mid]보다 높으면 상승색, 낮으면 하락색, 같거나 기준이 없으면 기본색.
    val textColor = if (p != null && mid != null && mid > 0) {
        when {
            // The 1e-9 margin treats floating-point rounding noise as equal to mid.
            p > mid + 1e-9 -> colors.up
            p < mid - 1e-9 -> colors.down
            else -> colorScheme.onSurface
        }
    } else colorScheme.onSurface
    val dir = LocalLayoutDirection.current
    // 잔량 비율만큼 시작면부터 연한 막대를 깐다(RTL이면 오른쪽부터).
    val barPaint: DrawScope.() -> Unit = remember(barColor, ratio, dir) {
        {
            if (ratio > 0f) {
                val w = size.width * ratio
                val startX = if (dir == LayoutDirection.Rtl) size.width - w else 0f
                drawRect(color = barColor.copy(alpha = 0.24f), topLeft = Offset(startX, 0f), size = Size(w, size.height))
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind(barPaint)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // optInt yields 0 when "level" is missing.
        Text(label + level.optInt("level"), color = colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        Text(fmtNum(p), color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(18.dp))
        Text(
            String.format("%,d", vol.toLong() / 100),
            modifier = Modifier.width(72.dp),
            color = colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            textAlign = TextAlign.End
        )
    }
}

// JSON 배열({d, o, h, l, c, v}) → 캔들 리스트. null이면 빈 리스트, 객체가 아닌 원소는 건너뛴다.
fun parseCandles(arr: JSONArray?): List<Candle> {
    if (arr == null) return emptyList()
    val out = ArrayList<Candle>(arr.length())
    for (i in 0 until arr.length()) {
        // optJSONObject returns null for non-object elements, which are skipped here.
        val c = arr.optJSONObject(i) ?: continue
        out.add(Candle(
            c.optString("d"),
            c.optDouble("o"), c.optDouble("h"), c.optDouble("l"), c.optDouble("c"), c.optDouble("v")
        ))
    }
    return out
}

// JSON 배열({t, p, v}) → 분 포인트 리스트. null이면 빈 리스트, 객체가 아닌 원소는 건너뛴다.
fun parsePoints(arr: JSONArray?): List<ChartPoint> {
    if (arr == null) return emptyList()
    val out = ArrayList<ChartPoint>(arr.length())
    for (i in 0 until arr.length()) {
        val c = arr.optJSONObject(i) ?: continue
        // As with candles, missing "p" or "v" becomes NaN instead of skipping the point.
        out.add(ChartPoint(c.optString("t"), c.optDouble("p"), c.optDouble("v")))
    }
    return out
}
