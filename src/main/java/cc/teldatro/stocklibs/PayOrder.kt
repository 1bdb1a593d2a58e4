package cc.teldatro.stocklibs

/** 支付订单：订单号、支付链接、标题与金额。 */
data class PayOrder(val no: String, val url: String, val title: String, val amount: String)
