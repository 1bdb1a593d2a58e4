package cc.teldatro.stocklibs

/** 公式摘要信息。[forwardRet] 可为 null. */
data class FormulaBrief(
    val code: String,
    val name: String,
    val desc: String,
    val author: String,
    val isPlatform: Boolean,
    val forwardRet: Double?,
    val trackDays: Int,
    val hits: Int,
    val useCount: Int,
    val subscribers: Int,
    val favs: Int,
    val chargeMode: String,
    val priceCny: Double,
    val licensePoints: Int,
    val trackingPoints: Int,
)
