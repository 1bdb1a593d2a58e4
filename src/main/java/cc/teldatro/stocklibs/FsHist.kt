package cc.teldatro.stocklibs

/** 历史命中全屏叠层：公式代码与名称（由 Nav.openHistory 打开）. */
data class FsHist(val stockCode: String, val stockName: String)
