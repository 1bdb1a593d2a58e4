package cc.teldatro.stocklibs

/** 一次回测 run —— 运行参数 + 持仓 + 合并曲线 + 各行 */
data class MxBatch(
    val runId: Int,
    val label: String,
    val version: Int,
    val start: String,
    val end: String,
    val entryDate: String,
    val capital: Double,
    val holds: List<Int>,                      // 持仓
    val dropped: List<Int>,                    // 剔除
    val totals: Map<Int, Double?>,             // 合并曲线值（缺失为 null）
    val rows: List<MxRow>,
)
