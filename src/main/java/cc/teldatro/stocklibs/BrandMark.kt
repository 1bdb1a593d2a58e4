/*
 * Draws the brand logo on a square-ish Canvas, with every coordinate a fraction of its width s and
 * height h, so it scales with the size parameter. Three rounded bars rise from a shared base at
 * 0.86h, a wide baseline sits just below them, and a dot is centred over the tallest bar.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 品牌标志：三根递升圆角柱 + 底部基线 + 圆点。
 *  barColor 画柱与基线，dotColor 画圆点。 */
@Composable
fun BrandMark(barColor: Color, dotColor: Color, size: Dp = 22.dp) {
    Canvas(Modifier.size(size)) {
        val s = this.size.width
        val h = this.size.height
        val barW = s * 0.17f
        val gap = s * 0.10f
        val base = h * 0.86f

        // 三根递升的圆角柱（低→高）
        val heights = listOf(0.34f, 0.58f, 0.82f)
        // Bars start at 0.13s and step by barW + gap = 0.27s, so their left edges are 0.13s, 0.40s
        // and 0.67s, and the last ends at 0.84s. Each grows upward from base.
        heights.forEachIndexed { i, hf ->
            val barH = hf * h
            val x = s * 0.13f + i * (barW + gap)
            drawRoundRect(
                color = barColor,
                topLeft = Offset(x, base - barH),
                size = Size(barW, barH),
                cornerRadius = CornerRadius(barW / 2f)
            )
        }

        // 底部基线
        val lineH = h * 0.075f
        // The baseline spans 0.06s to 0.94s horizontally and 0.895h to 0.97h vertically, leaving a
        // gap of 0.035h under the bars.
        drawRoundRect(
            color = barColor,
            topLeft = Offset(s * 0.06f, base + h * 0.035f),
            size = Size(s * 0.88f, lineH),
            cornerRadius = CornerRadius(h * 0.04f)
        )

        // 圆点，位于最高柱上方
        val tipCx = s * 0.13f + 2 * (barW + gap) + barW / 2f
        // The centre x is 0.67s + 0.085s = 0.755s, the middle of the third bar. The centre y is
        // base − 0.82h − lineH, which is lineH above the tallest bar's top at 0.04h.
        drawCircle(
            color = dotColor,
            radius = s * 0.085f,
            center = Offset(tipCx, base - h * 0.82f - lineH)
        )
    }
}
