/*
 * Formulas of the StockLibs server stand-in (see StubServer.kt). A formula is a screening rule in a
 * small rule language that the stand-in evaluates over Market's daily bars: hits per day, returns
 * after N days, buy marks on a stock's bars, the backtest matrix, the market lists, today's signal
 * blocks and the screener. The rule language: comparisons (> >= < <= =) of expressions joined by
 * AND / OR; numbers, CLOSE OPEN HIGH LOW VOL PCT, + - * /, and MA(x,n) REF(x,n) HHV(x,n) LLV(x,n).
 * Anything else is refused with a message that says so. Points pay for subscriptions; cash goes
 * through the payment stand-in (Accounts), which answers unpaid.
 */
package stubs

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import org.json.JSONObject

/** A parsed rule: true or false for a stock on a day (index into its bars). */
class Rule(val text: String) {
    private val toks = Regex("""\d+(\.\d+)?|[A-Za-z_]+|>=|<=|[-+*/(),<>=]""").findAll(text.uppercase()).map { it.value }.toList()
    private var p = 0
    private val root: (Stock, Int) -> Boolean

    init {
        val joined = toks.joinToString("")
        require(joined == text.uppercase().filterNot { it.isWhitespace() }) { "unknown character" }
        root = or(); require(p == toks.size) { "unexpected '${toks[p]}'" }
    }

    private fun peek() = toks.getOrNull(p)
    private fun take(t: String) { require(peek() == t) { "expected '$t'" }; p++ }
    private fun or(): (Stock, Int) -> Boolean { var a = and(); while (peek() == "OR") { p++; val l = a; val r = and(); a = { s, i -> l(s, i) || r(s, i) } }; return a }
    private fun and(): (Stock, Int) -> Boolean { var a = cmp(); while (peek() == "AND") { p++; val l = a; val r = cmp(); a = { s, i -> l(s, i) && r(s, i) } }; return a }
    private fun cmp(): (Stock, Int) -> Boolean {
        if (peek() == "(") { val save = p; runCatching { p++; val c = or(); take(")"); return c }; p = save }
        val l = expr(); val op = peek(); require(op in setOf(">", ">=", "<", "<=", "=")) { "expected a comparison" }; p++
        val r = expr()
        return { s, i -> val a = l(s, i); val b = r(s, i); !a.isNaN() && !b.isNaN() && when (op) { ">" -> a > b; ">=" -> a >= b; "<" -> a < b; "<=" -> a <= b; else -> abs(a - b) < 1e-9 } }
    }
    private fun expr(): (Stock, Int) -> Double { var a = term(); while (peek() == "+" || peek() == "-") { val o = toks[p++]; val l = a; val r = term(); a = if (o == "+") { s, i -> l(s, i) + r(s, i) } else { s, i -> l(s, i) - r(s, i) } }; return a }
    private fun term(): (Stock, Int) -> Double { var a = factor(); while (peek() == "*" || peek() == "/") { val o = toks[p++]; val l = a; val r = factor(); a = if (o == "*") { s, i -> l(s, i) * r(s, i) } else { s, i -> l(s, i) / r(s, i) } }; return a }
    private fun factor(): (Stock, Int) -> Double {
        val t = peek() ?: throw IllegalArgumentException("rule ends too early"); p++
        t.toDoubleOrNull()?.let { v -> return { _, _ -> v } }
        if (t == "(") { val e = expr(); take(")"); return e }
        if (t == "-") { val f = factor(); return { s, i -> -f(s, i) } }
        val bar: ((Bar) -> Double)? = when (t) { "CLOSE" -> { b -> b.c }; "OPEN" -> { b -> b.o }; "HIGH" -> { b -> b.h }; "LOW" -> { b -> b.l }; "VOL" -> { b -> b.v }; else -> null }
        if (bar != null) return { s, i -> if (i in s.bars.indices) bar(s.bars[i]) else Double.NaN }
        if (t == "PCT") return { s, i -> if (i in 1 until s.bars.size) (s.bars[i].c / s.bars[i - 1].c - 1) * 100 else Double.NaN }
        require(t in setOf("MA", "REF", "HHV", "LLV")) { "unknown name '$t'" }
        take("("); val x = expr(); take(","); val n = peek()?.toIntOrNull() ?: throw IllegalArgumentException("$t needs a whole number"); p++; take(")")
        return when (t) {
            "REF" -> { s, i -> x(s, i - n) }
            "MA" -> { s, i -> if (i - n + 1 < 0) Double.NaN else (i - n + 1..i).sumOf { x(s, it) } / n }
            "HHV" -> { s, i -> if (i - n + 1 < 0) Double.NaN else (i - n + 1..i).maxOf { x(s, it) } }
            else -> { s, i -> if (i - n + 1 < 0) Double.NaN else (i - n + 1..i).minOf { x(s, it) } }
        }
    }
    fun hits(s: Stock, i: Int) = root(s, i)
    /** Number of comparisons: the "nodes" of the rule. */
    val nodes get() = toks.count { it in setOf(">", ">=", "<", "<=", "=") }
}

/** A formula: its rule and its terms. */
class Formula(val code: String, val name: Map<String, String>, val desc: Map<String, String>, var body: String, val author: String,
    val source: String, var chargeMode: String, var points: Int, val memberOnly: Boolean = false, val pinned: Boolean = false, val featured: Boolean = false) {
    var status = "published"; var reviewNote = ""; var details: JSONObject = JSONObject(); var owner: User? = null; var views = 0
    val rule get() = Rule(body)
    fun nameIn(lang: String) = name[lang] ?: name["en"] ?: name["cn"] ?: code

    /** Hits as (stock, day index) over the last days (today excluded when it must have an exit). */
    fun hits(days: Int = 120): List<Pair<Stock, Int>> {
        val r = rule; val n = Market.stocks.first().bars.size
        return (max(25, n - days) until n).flatMap { i -> Market.stocks.filter { r.hits(it, i) }.map { it to i } }
    }
}

/** Return after hold days from the next day's open, in percent; null before the exit day exists. */
fun ret(s: Stock, i: Int, hold: Int): Double? = if (i + 1 + hold - 1 >= s.bars.size || i + 1 >= s.bars.size) null
    else round2((s.bars[i + hold].c / s.bars[i + 1].o - 1) * 100)

object Formulas {
    val all = mutableListOf<Formula>()
    /** user id → formula code → subscription end date */
    val subs = mutableMapOf<Int, MutableMap<String, String>>()
    private var next = 100

    fun byCode(c: String) = all.firstOrNull { it.code == c }

    private fun seed() {
        if (all.isNotEmpty()) return
        fun f(code: String, cn: String, en: String, dcn: String, den: String, body: String, mode: String, pts: Int, member: Boolean = false, pinned: Boolean = false, featured: Boolean = false) =
            all.add(Formula(code, mapOf("cn" to cn, "en" to en), mapOf("cn" to dcn, "en" to den), body, "StockLibs", "platform", mode, pts, member, pinned, featured))
        f("F001", "均线突破", "MA breakout", "收盘价上穿20日均线", "Close crosses above its 20-day average", "CLOSE>MA(CLOSE,20) AND REF(CLOSE,1)<=REF(MA(CLOSE,20),1)", "free", 0, pinned = true)
        f("F002", "放量上涨", "Volume surge", "涨幅超3%且量能放大", "Up over 3% on heavy volume", "PCT>3 AND VOL>MA(VOL,5)*1.5", "points", 30, featured = true)
        f("F003", "二十日新高", "20-day high", "收盘创20日新高", "Close at a 20-day high", "CLOSE>=HHV(HIGH,20)", "points", 50, featured = true)
        f("F004", "超跌反弹", "Oversold rebound", "五日跌逾8%后当日反弹", "A rebound after a fall of 8% in five days", "PCT>2 AND REF(CLOSE,1)<REF(CLOSE,6)*0.92", "free", 0, member = true)
    }

    fun row(f: Formula, lang: String, u: User?): JSONObject {
        val h = f.hits(60); val rets = h.mapNotNull { (s, i) -> ret(s, i, 5) }
        val (s1, s2, s3, s4) = histStats(f); val people = Accounts.users.values
        return obj("code" to f.code, "name_json" to JSONObject(f.name), "desc_json" to JSONObject(f.desc), "author" to f.author, "source" to f.source,
            "forward_ret" to if (rets.isEmpty()) null else round2(rets.average()), "track_days" to 60,
            "latest_hit_count" to h.count { it.second == Market.stocks.first().bars.lastIndex },
            "use_count" to subs.values.count { f.code in it }, "subscriber_count" to subs.values.count { f.code in it },
            "views" to f.views, "likes" to people.count { f.code in it.likes }, "hist_s1" to s1, "hist_s2" to s2, "hist_s3" to s3, "hist_s4" to s4,
            "favs" to people.count { f.code in it.favorites }, "charge_mode" to f.chargeMode, "price_cny" to 0.0, "license_points" to f.points,
            "tracking_points_per_day" to 0, "status" to f.status, "pinned" to if (f.pinned) 1 else 0, "featured" to if (f.featured) 1 else 0,
            "member_only" to f.memberOnly, "topic" to f.code)
    }

    /** Hit records with their returns, newest first. */
    fun hitRecords(f: Formula): List<JSONObject> = f.hits(120).sortedByDescending { it.second }.map { (s, i) ->
        val b = s.bars[i]; val prev = s.bars[i - 1]
        val path = (1..90).mapNotNull { ret(s, i, it) }
        obj("market" to s.market, "symbol" to s.symbol, "name" to s.name, "start_date" to b.d,
            "mfe10" to path.take(10).maxOrNull(), "mfe90" to path.maxOrNull(), "close_price" to b.c,
            "open_pct" to round2((b.o / prev.c - 1) * 100), "close_pct" to round2((b.c / prev.c - 1) * 100),
            "rets" to JSONObject().also { o -> (1..90).forEach { n -> ret(s, i, n)?.let { o.put("$n", it) } } },
            "prev_turnover" to round2(prev.v / 1e7), "turnover" to round2(b.v / 1e7), "market_cap" to round(b.c * 1e9 / 1e8))
    }

    private fun stat(f: Formula, hold: Int): Pair<Double?, Double?> {
        val r = f.hits(120).mapNotNull { (s, i) -> ret(s, i, hold) }
        return if (r.isEmpty()) null to null else round2(100.0 * r.count { it > 0 } / r.size) to round2(r.average())
    }

    /** S1–S4, as the formula page and the market rows show them: win rate and average return after 10 and 60 days. */
    private fun histStats(f: Formula): List<Double?> = stat(f, 10).toList() + stat(f, 60).toList()

    fun canSee(f: Formula, u: User?) = !f.memberOnly || (u != null && u.tier != "free") || (u != null && f.owner == u)

    fun detail(f: Formula, u: User?, lang: String): JSONObject {
        if (!canSee(f, u)) return obj("ok" to false, "locked" to true, "required_plan" to "Pro",
            "access" to obj("member_only" to true, "required_plan_name" to "Pro"),
            "formula" to obj("access_title" to "Pro · ${f.nameIn(lang)}", "access_body" to "This formula is for Pro members."), "message" to "member only")
        val (s1, s2, s3, s4) = histStats(f)
        val holds = listOf(1, 3, 5, 10, 20).map { h ->
            val r = f.hits(120).mapNotNull { (s, i) -> ret(s, i, h) }
            obj("hold" to h, "n" to r.size, "win_rate" to if (r.isEmpty()) null else r.count { it > 0 }.toDouble() / r.size,
                "max_dd" to if (r.isEmpty()) null else min(0.0, r.min()) / 100)
        }
        val p5 = f.hits(120).mapNotNull { (s, i) -> ret(s, i, 5) }
        val st = JSONObject().put("days", 120).put("records", f.hits(120).size)
        listOf(3, 5, 7).forEachIndexed { k, h -> val (w, a) = stat(f, h); st.put("s${2 * k + 1}", w); st.put("s${2 * k + 2}", a) }
        // the market's regime on the Shanghai index: 15- and 25-day range and drawdown
        val idx = Market.indices.first().bars
        fun window(n: Int) = idx.takeLast(n).let { w -> round2((w.maxOf { it.h } / w.minOf { it.l } - 1) * 100) to round2((1 - w.last().c / w.maxOf { it.h }) * 100) }
        val (f15, d15) = window(15); val (f25, d25) = window(25)
        val b = obj("is15耐压稳意" to (d15 < 3), "is15最大浮动" to f15, "is15最大回撤" to d15, "available" to arr(listOf("S15", "is15最大回撤")))
        val c = obj("is25反向耐压稳意" to (d25 >= 3), "is25最大浮动" to f25, "is25最大回撤" to d25, "直插" to (idx.last().c < idx[idx.size - 2].c * 0.97))
        // the chain's parts (B and C; no A1 here) and how many of them hold today
        val parts = listOf(b.getBoolean("is15耐压稳意"), c.getBoolean("is25反向耐压稳意"))
        return obj("ok" to true, "code" to f.code, "is_owner" to (u != null && f.owner == u),
            "access" to obj("member_only" to f.memberOnly, "notice" to ""),
            "hist_stats" to obj("s1" to s1, "s2" to s2, "s3" to s3, "s4" to s4, "computed_at" to Market.asof(), "public" to true),
            "holds" to arr(holds), "perf" to obj("n" to p5.size, "win_rate" to if (p5.isEmpty()) null else p5.count { it > 0 }.toDouble() / p5.size,
                "avg" to if (p5.isEmpty()) null else p5.average() / 100, "max_dd" to if (p5.isEmpty()) null else min(0.0, p5.min()) / 100),
            "stats" to st,
            "chain" to obj("active" to parts.count { it }, "total" to parts.size, "b" to b, "c" to c))
    }

    /** Buy and sell marks of the official formulas on a stock's day bars. */
    fun marks(s: Stock, lang: String, hold: Int): JSONObject {
        val byDate = linkedMapOf<Pair<String, String>, MutableList<JSONObject>>()
        for (f in all.filter { it.source == "platform" }) {
            val r = f.rule
            for (i in 25 until s.bars.size - 1) if (r.hits(s, i)) {
                val entry = s.bars[i + 1].d; val exit = s.bars.getOrNull(i + hold)?.d ?: ""
                val fj = obj("code" to f.code, "name" to f.nameIn(lang), "signal_date" to s.bars[i].d, "entry_date" to entry,
                    "exit_date" to exit, "hold" to hold, "ret" to ret(s, i, hold))
                byDate.getOrPut(entry to "B") { mutableListOf() } += fj
                if (exit.isNotEmpty()) byDate.getOrPut(exit to "S") { mutableListOf() } += fj
            }
        }
        return obj("ok" to true, "marks" to arr(byDate.map { (k, v) -> obj("date" to k.first, "type" to k.second, "formulas" to arr(v)) }))
    }

    /** The backtest matrix: one batch a month of the last three, buying that month's first day's hits. */
    fun matrix(f: Formula): JSONObject {
        val n = Market.stocks.first().bars.size; val r = f.rule; val holds = listOf(1, 5, 10, 20)
        val batches = (1..3).mapNotNull { k ->
            val i = n - 1 - 22 * k
            val picks = Market.stocks.filter { r.hits(it, i) }.ifEmpty { return@mapNotNull null }
            val rows = picks.map { s ->
                obj("market" to s.market, "symbol" to s.symbol, "name" to s.name, "entry_price" to s.bars[i + 1].o,
                    "rets" to JSONObject().also { o -> holds.forEach { h -> ret(s, i, h)?.let { o.put("$h", it) } } },
                    "exits" to JSONObject().also { o -> holds.forEach { h -> s.bars.getOrNull(i + h)?.let { o.put("$h", it.c) } } })
            }
            val totals = holds.map { h -> obj("hold" to h, "ret_pct" to picks.mapNotNull { ret(it, i, h) }.takeIf { it.isNotEmpty() }?.average()?.let(::round2)) }
            obj("run_id" to k, "label" to "${f.code} · ${Market.stocks.first().bars[i].d}", "version" to 1, "start" to Market.stocks.first().bars[i].d,
                "end" to Market.date, "entry_date" to Market.stocks.first().bars[i + 1].d, "capital" to 100000.0, "holds" to arr(holds),
                "dropped" to arr(emptyList<Int>()), "rows" to arr(rows), "totals" to arr(totals))
        }
        return obj("ok" to true, "batches" to arr(batches))
    }

    fun specs(f: Formula) = JSONObject().also { o ->
        listOf(Triple("once", 1, 7), Triple("month", 4, 30), Triple("year", 40, 365)).forEach { (k, m, d) ->
            o.put(k, obj("total_points" to f.points * m, "total_cny" to f.points * m / 10.0, "days" to d)) }
    }

    /** Turns a plain request into a rule where it can (a stand-in for the AI generator). */
    fun generate(prompt: String): String? {
        val t = prompt.lowercase(); val parts = mutableListOf<String>()
        Regex("""(\d+(\.\d+)?)\s*%""").find(t)?.let { m -> if ("跌" in t || "down" in t || "fall" in t) parts += "PCT<-${m.groupValues[1]}" else parts += "PCT>${m.groupValues[1]}" }
        if ("均线" in t || "average" in t || "ma" in t.split(Regex("\\W+"))) parts += "CLOSE>MA(CLOSE,20)"
        if ("放量" in t || "volume" in t) parts += "VOL>MA(VOL,5)*1.5"
        if ("新高" in t || "high" in t) parts += "CLOSE>=HHV(HIGH,20)"
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" AND ")
    }

    fun routes() {
        seed()
        val route = StubServer::route
        route("GET", "/api/app/market") { r ->
            val list = all.filter { it.status == "published" && it.owner == null }.filter { f ->
                when (r.q("scope")) { "pinned" -> f.pinned; "official" -> f.source == "platform"; "featured" -> f.featured; else -> true } }
            ok("items" to arr(list.take(r.int("limit", 60)).map { row(it, r.lang, r.user) }),
                "win" to JSONObject().also { w -> list.forEach { f -> w.put(f.code, obj("win_rate" to stat(f, 5).first)) } })
        }
        route("GET", "/api/app/signals/today") { r ->
            val u = r.user; val day = Market.stocks.first().bars.lastIndex
            val blocks = all.filter { it.source == "platform" }.map { f ->
                val hs = Market.stocks.filter { f.rule.hits(it, day) }
                val locked = !canSee(f, u) || (f.chargeMode != "free" && (u == null || subs[u.id]?.containsKey(f.code) != true))
                obj("name" to f.nameIn(r.lang), "code" to f.code, "count" to hs.size, "locked" to locked, "paid" to (f.chargeMode != "free"),
                    "items" to arr(if (locked) emptyList() else hs.map { Market.row(it) }))
            }
            ok("date" to Market.date, "logged_in" to (u != null), "blocks" to arr(blocks))
        }
        route("GET", "/api/app/formula") { r ->
            val f = byCode(r.q("code")) ?: return@route fail("no such formula", 404)
            f.views++; json(detail(f, r.user, r.lang))
        }
        route("GET", "/api/app/formula/history-hits") { r ->
            val f = byCode(r.q("code")) ?: return@route fail("no such formula", 404)
            if (!canSee(f, r.user)) return@route ok("items" to arr(emptyList<Any>()), "access" to obj("notice" to "member only"))
            val items = hitRecords(f).take(r.int("limit", 600))
            fun avg(k: String) = items.mapNotNull { numOf(it, k) }.takeIf { it.isNotEmpty() }?.average()?.let(::round2)
            ok("items" to arr(items), "mfe_profit" to obj("d10" to obj("avg" to avg("mfe10")), "d90" to obj("avg" to avg("mfe90"))), "access" to obj("notice" to ""))
        }
        route("GET", "/api/app/formula/stat-matrix") { r -> byCode(r.q("code"))?.let { json(matrix(it)) } ?: fail("no such formula", 404) }
        val marks: Handler = { r ->
            Market.stocks.firstOrNull { it.market.equals(r.q("market"), true) && it.symbol == r.q("symbol") }
                ?.let { json(marks(it, r.lang, r.int("hold", 5))) } ?: fail("unknown stock", 404)
        }
        route("GET", "/api/formula/marks", marks); route("GET", "/api/formula-marks", marks)
        route("GET", "/api/app/formula/buy") { r ->
            val u = r.user ?: return@route needLogin(); val f = byCode(r.q("code")) ?: return@route fail("no such formula", 404)
            val until = subs[u.id]?.get(f.code)
            ok("specs" to specs(f), "balance" to u.points, "subscribed" to (until != null), "until" to until)
        }
        route("POST", "/api/app/formula/subscribe") { r ->
            val u = r.user ?: return@route needLogin(); val f = byCode(r.body.optString("code")) ?: return@route fail("no such formula", 404)
            val spec = specs(f).optJSONObject(r.body.optString("spec")) ?: return@route fail("unknown spec")
            val cost = spec.getInt("total_points")
            if (u.points < cost) return@route fail("not enough points", 402, "error" to "INSUFFICIENT")
            Accounts.addPoints(u, -cost, "订阅 ${f.nameIn(r.lang)}")
            subscribe(u, f, spec.getInt("days")); ok("message" to "")
        }
        route("POST", "/api/app/formula/checkout") { r ->
            val u = r.user ?: return@route needLogin(); val f = byCode(r.body.optString("code")) ?: return@route fail("no such formula", 404)
            val spec = specs(f).optJSONObject(r.body.optString("spec")) ?: return@route fail("unknown spec")
            val cny = spec.getDouble("total_cny")
            if (cny <= 0) return@route fail("this spec is free")
            json(Accounts.order(u, "订阅 ${f.nameIn(r.lang)}", cny, obj("kind" to "formula", "code" to f.code, "days" to spec.getInt("days"))).put("amount", cny))
        }
        route("GET", "/api/app/mine") { r ->
            val u = r.user ?: return@route needLogin()
            ok("subscriptions" to arr(subs[u.id].orEmpty().keys.mapNotNull(::byCode).map { row(it, r.lang, u) }),
                "favorites" to arr(u.favorites.mapNotNull(::byCode).map { row(it, r.lang, u) }), "likes" to arr(u.likes.mapNotNull(::byCode).map { row(it, r.lang, u) }))
        }
        route("GET", "/api/app/signals/formulas") { r ->
            val u = r.user ?: return@route needLogin()
            ok("formulas" to arr(all.filter { it.owner == u }.map { row(it, r.lang, u) }))
        }
        route("GET", "/api/app/formula/edit") { r ->
            val u = r.user ?: return@route needLogin(); val f = byCode(r.q("code"))?.takeIf { it.owner == u } ?: return@route fail("no such formula of yours", 404)
            ok("formula" to obj("name_json" to JSONObject(f.name), "desc_json" to JSONObject(f.desc), "details_json" to f.details, "formula_body" to f.body,
                "charge_mode" to f.chargeMode, "license_points" to f.points, "status" to f.status, "review_note" to f.reviewNote))
        }
        route("POST", "/api/app/formula/save") { r ->
            val u = r.user ?: return@route needLogin(); val b = r.body
            val body = b.optString("formula")
            runCatching { Rule(body) }.exceptionOrNull()?.let { return@route fail("the rule can't be read: ${it.message}") }
            fun map(k: String) = b.optJSONObject(k)?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } } ?: emptyMap()
            val old = byCode(b.optString("code"))
            if (old != null && old.owner != u) return@route fail("not your formula", 403)
            val f = Formula(old?.code ?: "U${next++}", map("name_json"), map("desc_json"), body, u.nickname, "user",
                b.optString("charge_mode", "free"), b.optInt("license_points"))
            f.owner = u; f.status = "draft"; f.details = b.optJSONObject("details_json") ?: JSONObject()
            if (old != null) all[all.indexOf(old)] = f else all += f
            ok("code" to f.code, "message" to "")
        }
        route("POST", "/api/app/formula/send-code") { r ->
            val u = r.user ?: return@route needLogin(); val f = byCode(r.body.optString("code"))?.takeIf { it.owner == u } ?: return@route fail("save the formula first", 404)
            val code = "%06d".format(rnd.nextInt(1_000_000)); f.reviewNote = ""; verify[f.code] = code
            StubServer.say("review of ${f.code}, sent to ${u.phone}: code $code"); ok("message" to "")
        }
        route("POST", "/api/app/formula/submit") { r ->
            val u = r.user ?: return@route needLogin(); val f = byCode(r.body.optString("code"))?.takeIf { it.owner == u } ?: return@route fail("no such formula of yours", 404)
            if (verify[f.code] != r.body.optString("verify_code")) return@route fail("wrong verification code")
            f.status = "pending_review"; ok("message" to "")
        }
        route("GET", "/api/app/screener") { r ->
            val u = r.user
            ok("logged_in" to (u != null), "quota" to obj("remaining" to (u?.let { screenerLeft(it) } ?: 0), "limit" to if (u?.tier == "free") 5 else -1),
                "presets" to arr(all.filter { it.source == "platform" }.map { obj("name" to it.nameIn(r.lang), "formula" to it.body) }),
                "my_formulas" to arr(all.filter { it.owner != null && it.owner == u }.map { obj("name" to it.nameIn(r.lang), "formula" to it.body) }),
                "can_custom" to (u != null && u.tier != "free"), "custom_message" to if (u?.tier == "free") "Custom formulas need Pro." else "")
        }
        route("POST", "/api/app/screener/search") { r ->
            val u = r.user ?: return@route needLogin()
            if (u.tier == "free" && all.none { it.source == "platform" && it.body == r.body.optString("formula") }) return@route fail("custom formulas need Pro", 403)
            if (screenerLeft(u) == 0) return@route fail("no screens left today", 429)
            val rule = runCatching { Rule(r.body.optString("formula")) }.getOrElse { return@route fail("the stand-in understands only its small rule language: ${it.message}") }
            val day = r.body.optString("as").takeIf { it.length >= 8 }?.let { d -> Market.stocks.first().bars.indexOfFirst { it.d == d }.takeIf { it >= 0 } ?: return@route fail("no trading day $d") }
                ?: Market.stocks.first().bars.lastIndex
            used[u.id] = (used[u.id] ?: 0) + 1
            val hits = Market.stocks.filter { rule.hits(it, day) }
            ok("hits" to arr(hits.map { s -> obj("name" to s.name, "market" to s.market, "symbol" to s.symbol, "close" to s.bars[day].c,
                "pct" to round2((s.bars[day].c / s.bars[day - 1].c - 1) * 100), "margin" to s.margin) }), "totalHits" to hits.size, "scanned" to Market.stocks.size)
        }
        route("POST", "/api/app/screener/generate") { r ->
            r.user ?: return@route needLogin()
            val why = "the stand-in turns only simple requests (a % move, MA, volume, new high) into rules"
            val rule = generate(r.body.optString("prompt")) ?: return@route fail(why, 422, "ai_err" to why)
            ok("formula" to rule, "hint" to "", "nodes" to Rule(rule).nodes, "maxPerMin" to 6)
        }
    }

    private val verify = mutableMapOf<String, String>()
    private val rnd = java.util.Random(13)
    private val used = mutableMapOf<Int, Int>()
    private fun screenerLeft(u: User) = if (u.tier == "free") max(0, 5 - (used[u.id] ?: 0)) else -1

    fun subscribe(u: User, f: Formula, days: Int) {
        val mine = subs.getOrPut(u.id) { mutableMapOf() }
        // a renewal runs on from the current end date when that is still ahead
        val from = maxOf(java.time.LocalDate.now(), mine[f.code]?.let(java.time.LocalDate::parse) ?: java.time.LocalDate.MIN)
        mine[f.code] = from.plusDays(days.toLong()).toString()
    }
}

fun numOf(o: JSONObject?, k: String): Double? = if (o == null || o.isNull(k) || !o.has(k)) null else o.optDouble(k).takeIf { !it.isNaN() }
