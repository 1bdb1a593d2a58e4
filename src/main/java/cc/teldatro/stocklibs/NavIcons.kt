/*
 * Draws navigation icons as thin-line geometry on a Compose Canvas, choosing the shape by matching
 * the name string. NavIcon takes every coordinate and stroke width as a fraction of the canvas's
 * shorter side, measured from its centre, so each icon scales with the size it is given. Two
 * private helpers supply a stroked rounded rectangle and a five-pointed star path.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * StockLibs 导航图标 · 自绘线框(Compose Canvas):细线、留白、几何极简。
 * 全部以 Canvas 手绘,未知名称时画一个圆环兜底。
 */
@Composable
fun NavIcon(name: String, color: Color, size: Dp = 24.dp) {
    Canvas(modifier = Modifier.size(size)) {
        // Using the shorter side keeps a non-square canvas from clipping the icon.
        val s = this.size.minDimension
        val sw = s * 0.085f                      // 统一线宽(≈ 2dp @24)
        val stroke = Stroke(width = sw)
        // The centre comes from width and height separately, so on a non-square canvas the icon
        // stays centred while being sized to the shorter side.
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f

        when (name) {
            // 🔍 搜索:圆环 + 斜把手
            "search" -> {
                // The lens is shifted 0.06s up and left. Along the diagonal its ring ends at about
                // -0.06s + 0.22s/√2 ≈ 0.096s, so the handle starting at 0.12s leaves a small gap.
                drawCircle(
                    color = color, radius = s * 0.22f,
                    center = Offset(cx - s * 0.06f, cy - s * 0.06f),
                    style = Stroke(width = sw * 1.2f),
                )
                drawLine(
                    color = color,
                    start = Offset(cx + s * 0.12f, cy + s * 0.12f),
                    end = Offset(cx + s * 0.32f, cy + s * 0.32f),
                    strokeWidth = sw * 1.3f,
                )
            }
            // 🛍️ 商品:购物袋——圆角方袋 + 顶部提手弧
            "bag" -> {
                // The bag's top edge is at cy - 0.12s, the same height as the handle's two
                // endpoints, so the arc sits on the bag.
                drawRoundRectStroke(cx - s * 0.28f, cy - s * 0.12f, cx + s * 0.28f, cy + s * 0.34f, sw, color)
                val handle = Path().apply {
                    moveTo(cx - s * 0.13f, cy - s * 0.12f)
                    // A quadratic curve peaks at the average of its control point and its chord.
                    // That gives (-0.12s + -0.44s) / 2 = -0.28s, so the handle rises 0.16s above
                    // the bag.
                    quadraticTo(cx, cy - s * 0.44f, cx + s * 0.13f, cy - s * 0.12f)
                }
                drawPath(handle, color, style = stroke)
            }
            // 🔔 通知:铃铛——闭合穹顶 + 舌
            "bell" -> {
                val bell = Path().apply {
                    moveTo(cx - s * 0.26f, cy + s * 0.16f)
                    quadraticTo(cx - s * 0.24f, cy - s * 0.36f, cx, cy - s * 0.36f)
                    quadraticTo(cx + s * 0.24f, cy - s * 0.36f, cx + s * 0.26f, cy + s * 0.16f)
                    // close() joins the two rim points with a straight bottom edge at cy + 0.16s.
                    // The clapper spans 0.21s to 0.31s below centre, so it hangs just under the
                    // rim.
                    close()
                }
                drawPath(bell, color, style = stroke)
                // 舌
                drawCircle(color = color, radius = s * 0.05f, center = Offset(cx, cy + s * 0.26f))
            }
            // ▦ 网格:2×2 方格
            "grid" -> {
                val g = s * 0.16f
                // The cells are centred 0.60s apart and each is 0.16s wide, which leaves a 0.44s
                // gap between neighbours.
                listOf(-1 to -1, 1 to -1, -1 to 1, 1 to 1).forEach { (dx, dy) ->
                    val ox = cx + dx * s * 0.30f; val oy = cy + dy * s * 0.30f
                    drawRoundRectStroke(ox - g / 2, oy - g / 2, ox + g / 2, oy + g / 2, sw * 0.9f, color)
                }
            }
            // 🏠 首页:三角屋顶 + 矩形
            "home" -> {
                val roof = Path().apply {
                    moveTo(cx - s * 0.36f, cy - s * 0.02f)
                    lineTo(cx, cy - s * 0.36f)
                    lineTo(cx + s * 0.36f, cy - s * 0.02f)
                }
                drawPath(roof, color, style = stroke)
                // The body is narrower (±0.26s) than the roof eaves (±0.36s), and its top at
                // -0.04s sits just above the eave ends at -0.02s.
                drawRoundRectStroke(cx - s * 0.26f, cy - s * 0.04f, cx + s * 0.26f, cy + s * 0.36f, sw, color)
                // 门
                drawLine(color = color, start = Offset(cx - s * 0.07f, cy + s * 0.36f),
                    end = Offset(cx - s * 0.07f, cy + s * 0.14f), strokeWidth = sw)
                // The two door posts rise from the body's bottom edge to 0.14s below centre, 0.14s
                // apart. No lintel is drawn.
                drawLine(color = color, start = Offset(cx + s * 0.07f, cy + s * 0.36f),
                    end = Offset(cx + s * 0.07f, cy + s * 0.14f), strokeWidth = sw)
            }
            // 📰 资讯:报纸——矩形 + 文本行
            "news" -> {
                // The sheet is offset left (-0.30s to +0.26s), and the text lines stay inside it
                // at -0.20s to +0.16s.
                drawRoundRectStroke(cx - s * 0.30f, cy - s * 0.30f, cx + s * 0.26f, cy + s * 0.30f, sw, color)
                listOf(-0.12f, 0.02f, 0.16f).forEach { dy ->
                    drawLine(color = color, start = Offset(cx - s * 0.20f, cy + dy * s),
                        end = Offset(cx + s * 0.16f, cy + dy * s), strokeWidth = sw * 0.7f)
                }
            }
            // ⭐ 收藏:实心五角星
            "star" -> {
                // Without a style argument, drawPath uses its default fill, so this is the only
                // solid icon.
                val star = starPath(Offset(cx, cy), s * 0.38f, s * 0.16f)
                drawPath(star, color)
            }
            // 👤 我的:头像圆 + 肩线
            "user" -> {
                drawCircle(color = color, radius = s * 0.15f,
                    center = Offset(cx, cy - s * 0.16f), style = stroke)
                val shoulder = Path().apply {
                    moveTo(cx - s * 0.30f, cy + s * 0.34f)
                    // Its control point at -0.06s puts the shoulder apex at (0.34s + -0.06s) / 2 =
                    // 0.14s below centre. That is just under the head, whose bottom reaches
                    // -0.01s.
                    quadraticTo(cx, cy - s * 0.06f, cx + s * 0.30f, cy + s * 0.34f)
                }
                drawPath(shoulder, color, style = stroke)
            }
            // 📈 图表:三柱(由左到右递减) + 底线
            "chart" -> {
                val base = cy + s * 0.32f
                // Each pair is (x offset, bar height), measured in units of s.
                listOf(0.17f to 0.10f, 0.0f to 0.26f, -0.17f to 0.42f).forEach { (dx, h) ->
                    drawLine(color = color, start = Offset(cx + dx * s, base),
                        end = Offset(cx + dx * s, base - h * s), strokeWidth = sw * 1.5f)
                }
                drawLine(color = color, start = Offset(cx - s * 0.32f, base),
                    end = Offset(cx + s * 0.32f, base), strokeWidth = sw * 0.8f)
            }
            // 兜底:圆环
            else -> drawCircle(color = color, radius = s * 0.30f,
                center = Offset(cx, cy), style = stroke)
        }
    }
}

/**
 * Takes edges rather than a size. The corner radius is 1.6 × the stroke width, so rounding scales
 * with line weight.
 */
private fun DrawScope.drawRoundRectStroke(
    l: Float, t: Float, r: Float, b: Float, sw: Float, c: Color,
) {
    drawRoundRect(
        color = c,
        topLeft = Offset(l, t),
        size = androidx.compose.ui.geometry.Size(r - l, b - t),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(sw * 1.6f),
        style = Stroke(width = sw),
    )
}

private fun starPath(center: Offset, outer: Float, inner: Float): Path {
    val path = Path()
    val points = 5
    // 外/内顶点交替,从正上方开始
    for (i in 0 until points * 2) {
        val r = if (i % 2 == 0) outer else inner
        // Steps are π/5 (36°). Subtracting π/2 makes i = 0 land at (cx, cy - outer), which is the
        // top, because canvas y grows downward.
        val angle = i * Math.PI / points - Math.PI / 2
        val x = center.x + (Math.cos(angle) * r).toFloat()
        val y = center.y + (r * Math.sin(angle)).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // close() adds the final edge from the last inner vertex back to the top point.
    path.close()
    return path
}
