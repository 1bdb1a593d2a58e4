package cc.teldatro.stocklibs

/** 单元格:收益率 / 退出值 */
data class MxCell(val ret: Double?, val exit: Double?)
