/*
 * Stand-in market data for the StockLibs server stand-in (see StubServer.kt): a small set of
 * A-share stocks and indices across the boards sh, sz, gem, star and bse, made at start from a
 * seed. Each has daily bars and today's minute points, from which quotes, depth, K-lines, rankings
 * and sectors are computed. A ticker moves prices (one market minute a tick) and pushes them over
 * the WebSocket hub (Hub.kt).
 */
package stubs

import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Random
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import org.json.JSONObject

class Bar(val d: String, var o: Double, var h: Double, var l: Double, var c: Double, var v: Double) {
    fun json() = obj("d" to d, "o" to o, "h" to h, "l" to l, "c" to c, "v" to v)
}

class Stock(val market: String, val symbol: String, val name: String, val industry: String, val board: String, val isIndex: Boolean = false) {
    val code get() = (market + symbol).lowercase()
    val bars = mutableListOf<Bar>()
    /** Today's minutes: price and cumulative volume per market minute. */
    val minP = mutableListOf<Double>(); val minV = mutableListOf<Double>()
    var margin = 0
    val today: Bar get() = bars.last()
    val prev get() = bars[bars.size - 2].c
    val last: Double get() = today.c
    val pct get() = round2((last / prev - 1) * 100)
    /** Limit in percent: 20 on gem and star, 30 on bse, else 10. */
    val limit get() = when (board) { "gem", "star" -> 20.0; "bse" -> 30.0; else -> 10.0 }
    /** Amount traded in the last market minute. */
    val minuteAmount get() = if (minV.size < 2) 0.0 else round((minV.last() - minV[minV.size - 2]) * last)
    /** Change over the last five minutes, in percent (涨速). */
    val speed get() = if (minP.size < 6) 0.0 else round2((minP.last() / minP[minP.size - 6] - 1) * 100)
}

fun round2(v: Double) = round(v * 100) / 100

object Market {
    val stocks = mutableListOf<Stock>()
    val indices = mutableListOf<Stock>()
    /** Market minutes since 09:30 (0..239); 240 minutes make a session. */
    var minute = 150; private set
    val date: String get() = stocks.first().today.d
    private lateinit var rnd: Random
    private var ticker: Thread? = null

    fun byCode(code: String): Stock? = (stocks + indices).firstOrNull { it.code == code.lowercase() }

    fun hm(m: Int): String { val t = if (m < 120) 9 * 60 + 30 + m else 13 * 60 + (m - 120); return "%02d:%02d".format(t / 60, t % 60) }
    fun asof() = "$date ${hm(minute)}:00"

    fun build(seed: Long) {
        rnd = Random(seed)
        val list = listOf(
            listOf("SH", "600519", "贵州茅台", "白酒", "sh"), listOf("SZ", "000858", "五粮液", "白酒", "sz"),
            listOf("SH", "600036", "招商银行", "银行", "sh"), listOf("SZ", "000001", "平安银行", "银行", "sz"),
            listOf("SH", "601318", "中国平安", "保险", "sh"), listOf("SH", "600030", "中信证券", "券商", "sh"),
            listOf("SZ", "300059", "东方财富", "券商", "gem"), listOf("SZ", "300750", "宁德时代", "新能源", "gem"),
            listOf("SZ", "002594", "比亚迪", "汽车", "sz"), listOf("SZ", "000625", "长安汽车", "汽车", "sz"),
            listOf("SH", "601012", "隆基绿能", "新能源", "sh"), listOf("SH", "600900", "长江电力", "电力", "sh"),
            listOf("SH", "600011", "华能国际", "电力", "sh"), listOf("SH", "688981", "中芯国际", "半导体", "star"),
            listOf("SH", "688041", "海光信息", "半导体", "star"), listOf("SH", "688256", "寒武纪", "半导体", "star"),
            listOf("SZ", "002371", "北方华创", "半导体", "sz"), listOf("SH", "600276", "恒瑞医药", "医药", "sh"),
            listOf("SZ", "300760", "迈瑞医疗", "医药", "gem"), listOf("SH", "603259", "药明康德", "医药", "sh"),
            listOf("SZ", "000333", "美的集团", "家电", "sz"), listOf("SZ", "300124", "汇川技术", "机械", "gem"),
            listOf("BJ", "835185", "贝特瑞", "新能源", "bse"), listOf("BJ", "832982", "锦波生物", "医药", "bse"),
        )
        stocks.clear(); indices.clear()
        list.forEach { (m, s, n, ind, b) -> stocks += Stock(m, s, n, ind, b).also { it.margin = if (rnd.nextInt(3) == 0) 1 else 0 } }
        listOf(listOf("SH", "000001", "上证指数", "sh"), listOf("SZ", "399001", "深证成指", "sz"), listOf("SZ", "399006", "创业板指", "gem"),
            listOf("SH", "000688", "科创50", "star"), listOf("BJ", "899050", "北证50", "bse"))
            .forEach { (m, s, n, b) -> indices += Stock(m, s, n, "", b, true) }
        // 250 trading days ending today (weekdays), a random walk within each board's limit
        val days = mutableListOf<LocalDate>(); var d = LocalDate.now()
        while (days.size < 250) { if (d.dayOfWeek != DayOfWeek.SATURDAY && d.dayOfWeek != DayOfWeek.SUNDAY) days.add(0, d); d = d.minusDays(1) }
        for (s in stocks + indices) {
            var c = if (s.isIndex) 1000.0 + rnd.nextInt(3000) else 5.0 + rnd.nextInt(300) + rnd.nextInt(100) / 100.0
            val vol = if (s.isIndex) 3e8 else 1e6 + rnd.nextInt(5_000_000)
            for (day in days.dropLast(1)) {
                val o = round2(c * (1 + rnd.nextGaussian() * 0.005))
                val nc = round2(clampMove(c, c * (1 + rnd.nextGaussian() * 0.02), s.limit))
                val h = round2(max(o, nc) * (1 + abs(rnd.nextGaussian()) * 0.006)); val l = round2(min(o, nc) * (1 - abs(rnd.nextGaussian()) * 0.006))
                s.bars += Bar(day.toString(), o, min(h, c * (1 + s.limit / 100)), max(l, c * (1 - s.limit / 100)), nc, round(vol * (0.5 + rnd.nextDouble())))
                c = nc
            }
            val o = round2(c * (1 + rnd.nextGaussian() * 0.005))
            s.bars += Bar(days.last().toString(), o, o, o, o, 0.0)
            s.minP.clear(); s.minV.clear()
            repeat(minute + 1) { step(s) }
        }
    }

    private fun clampMove(prev: Double, next: Double, limit: Double) = next.coerceIn(prev * (1 - limit / 100), prev * (1 + limit / 100))

    /** One market minute for one stock: a move within its limit, volume added, today's bar updated. */
    private fun step(s: Stock) {
        val p = round2(clampMove(s.prev, (s.minP.lastOrNull() ?: s.today.o) * (1 + rnd.nextGaussian() * 0.002), s.limit))
        val v = (s.minV.lastOrNull() ?: 0.0) + round((if (s.isIndex) 1e6 else 5e3) * (0.5 + rnd.nextDouble()))
        s.minP += p; s.minV += v
        s.today.apply { c = p; h = max(h, p); l = min(l, p); this.v = v }
    }

    /** Advances one market minute (the session ends at minute 239, then prices rest) and pushes. */
    fun tick() = synchronized(StubServer) {
        if (minute < 239) { minute++; (stocks + indices).forEach { step(it) } }
        Sims.fill()
        Hub.publish("room:quotes", idxFrame()); Hub.publish("room:quotes", topFrame())
        Hub.publish("room:public:sectors", secFrame())
        (stocks + indices).forEach { Hub.publish("room:quote:${it.code}", quote(it).put("k", "q")) }
    }

    /** Ticks every stubs.tick ms (default 1000; 0 = only by calling tick()). */
    fun startTicker() {
        val ms = (System.getProperty("stubs.tick") ?: "1000").toLong()
        if (ms <= 0 || ticker != null) return
        ticker = Thread { while (true) { Thread.sleep(ms); runCatching { tick() } } }.apply { isDaemon = true; start() }
    }

    fun quote(s: Stock): JSONObject {
        val q = obj("code" to s.code, "market" to s.market, "symbol" to s.symbol, "name" to s.name, "last" to s.last,
            "pct" to s.pct, "change" to round2(s.last - s.prev), "prev_close" to s.prev, "open" to s.today.o,
            "high" to s.today.h, "low" to s.today.l, "volume" to s.today.v, "amount" to round(s.today.v * s.last),
            "asof" to asof(), "trade_state" to if (minute >= 239) "break" else "trading",
            "depth_levels" to if (s.isIndex) 0 else 5, "industry" to s.industry, "sector" to s.industry)
        if (!s.isIndex) {
            val r = Random(s.code.hashCode().toLong() + minute)
            q.put("asks", arr((1..5).map { obj("level" to it, "price" to round2(s.last + 0.01 * it), "volume" to 100 * (1 + r.nextInt(300))) }))
            q.put("bids", arr((1..5).map { obj("level" to it, "price" to round2(s.last - 0.01 * (it - 1)), "volume" to 100 * (1 + r.nextInt(300))) }))
        }
        return q
    }

    fun minuteJson(s: Stock) = obj("code" to s.code, "preClose" to s.prev,
        "points" to arr(s.minP.indices.map { obj("t" to hm(it), "p" to s.minP[it], "v" to s.minV[it]) }))

    /** Day bars, or week and month bars merged from them (keyed by their last day). */
    fun bars(s: Stock, period: String, limit: Int): List<Bar> {
        val groups = when (period) {
            "week" -> s.bars.groupBy { LocalDate.parse(it.d).let { d -> d.minusDays(d.dayOfWeek.value - 1L) } }.values
            "month" -> s.bars.groupBy { it.d.take(7) }.values
            else -> s.bars.map { listOf(it) }
        }
        return groups.map { g -> Bar(g.last().d, g.first().o, g.maxOf { it.h }, g.minOf { it.l }, g.last().c, g.sumOf { it.v }) }.takeLast(limit)
    }

    fun row(s: Stock): JSONObject = obj("market" to s.market, "symbol" to s.symbol, "name" to s.name, "code" to s.code,
        "close" to s.last, "pct" to s.pct, "margin" to s.margin)

    // —— sectors: one per industry, its index the members' average change ——
    data class Sector(val code: String, val name: String, val members: List<Stock>)
    val sectors get() = stocks.groupBy { it.industry }.entries.mapIndexed { i, (n, m) -> Sector("BK%04d".format(i + 1), n, m) }
    fun sectorPct(x: Sector) = round2(x.members.map { it.pct }.average())
    fun sectorAmount(x: Sector) = x.members.sumOf { round(it.today.v * it.last) }
    fun sectorJson(x: Sector) = obj("code" to x.code, "name" to x.name, "pct" to sectorPct(x), "amount" to sectorAmount(x),
        "member_count" to x.members.size, "last_date" to date)

    fun idxFrame() = obj("k" to "idx", "ts" to System.currentTimeMillis(),
        "items" to arr(indices.map { obj("code" to it.code, "last" to it.last, "pct" to it.pct, "change" to round2(it.last - it.prev)) }))

    fun gainers(list: List<Stock> = stocks) = list.sortedByDescending { it.pct }
    fun topFrame(): JSONObject {
        val byMarket = JSONObject()
        listOf("sh", "sz", "gem", "bse").forEach { b -> byMarket.put(b, arr(gainers(stocks.filter { it.board == b || (b == "sh" && it.board == "star") }).take(10).map(::row))) }
        return obj("k" to "top", "ts" to System.currentTimeMillis(), "ranked" to true,
            "items" to arr(gainers().take(10).map(::row)), "itemsDown" to arr(gainers().reversed().take(10).map(::row)), "byMarket" to byMarket)
    }
    fun secFrame() = obj("k" to "sec", "ts" to System.currentTimeMillis(),
        "items" to arr(sectors.map { obj("g" to "industry", "c" to it.code, "p" to sectorPct(it), "a" to sectorAmount(it)) }))
}
