package cc.teldatro.stocklibs

import androidx.compose.ui.graphics.Color

/** 行情语义色。up=涨/红，down=跌/绿，flat=平盘，brand=品牌色 */
data class StockColors(
    val up: Color, val down: Color, val flat: Color, val brand: Color,
    val line: Color, val ma5: Color, val ma10: Color, val ma20: Color,
)
