package cc.teldatro.stocklibs

/** 分时图图表：市场、代码与名称. */
data class FsChart(val market: String, val symbol: String, val name: String)
