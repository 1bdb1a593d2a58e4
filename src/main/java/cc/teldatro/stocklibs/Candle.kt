package cc.teldatro.stocklibs

/** K 线记录（日期/开/高/低/收/量） */
data class Candle(val d: String, val o: Double, val h: Double, val l: Double, val c: Double, val v: Double)
