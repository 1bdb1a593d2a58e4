package cc.teldatro.stocklibs

/** 走势记录（时间/收盘/量） */
data class ChartPoint(val t: String, val c: Double, val v: Double)
