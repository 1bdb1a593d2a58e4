/*
 * Quote, list, sector, search, news, announcement and watchlist endpoints of the StockLibs server
 * stand-in (see StubServer.kt), computed from Market's data and the signed-in user's watchlist.
 */
package stubs

import org.json.JSONObject

/** Three announcements a stock, dated on its last trading days. */
fun announcements(s: Stock): List<JSONObject> {
    val titles = listOf("关于召开临时股东大会的通知", "第三季度报告", "关于股东减持股份计划的提示性公告")
    return titles.mapIndexed { i, t ->
        val d = s.bars[s.bars.size - 1 - i * 7].d
        obj("id" to "${s.code}-${i + 1}", "market" to s.market, "symbol" to s.symbol, "name" to s.name, "code" to s.code,
            "title" to "${s.name}：$t", "date" to d, "type" to if (i == 1) "report" else "notice",
            "body" to "${s.name}（${s.symbol}）公告：$t。截至 $d 收盘价 ${s.bars[s.bars.size - 1 - i * 7].c} 元。本公司董事会保证公告内容真实、准确、完整。")
    }
}

/** Market news, written from the day's index moves and leaders. */
fun news(): List<JSONObject> {
    val i = Market.indices; val g = Market.gainers()
    val items = listOf(
        "${i[0].name}${if (i[0].pct >= 0) "收涨" else "收跌"} ${i[0].pct}%" to "${i[0].name}报 ${i[0].last} 点，${i[1].name} ${i[1].pct}%，${i[2].name} ${i[2].pct}%。",
        "${g.first().industry}板块领涨，${g.first().name}涨 ${g.first().pct}%" to "${g.first().name}今日涨 ${g.first().pct}%，成交活跃。",
        "${g.last().name}跌 ${g.last().pct}%，${g.last().industry}走弱" to "${g.last().industry}板块今日表现偏弱，${g.last().name}领跌。",
        "北向资金动向：${Market.sectors.maxBy { Market.sectorPct(it) }.name}获关注" to "资金流向${Market.sectors.maxBy { Market.sectorPct(it) }.name}板块。",
    )
    return items.mapIndexed { k, (t, b) -> obj("id" to "n${k + 1}", "title" to t, "time" to Market.asof().take(16), "summary" to b, "body" to b, "content" to "<p>$b</p>") }
}

fun marketRoutes() {
    val route = StubServer::route
    fun stock(r: Req): Stock? = Market.byCode(r.q("code"))
    route("GET", "/api/app/home") { r ->
        val rows = r.int("rows", 8)
        ok("indices" to arr(Market.indices.map { Market.row(it).put("last", it.last).put("change", round2(it.last - it.prev)) }),
            "gainers" to arr(Market.gainers().take(rows).map(Market::row)), "losers" to arr(Market.gainers().reversed().take(rows).map(Market::row)),
            "sectors" to arr(Market.sectors.map(Market::sectorJson)), "news" to arr(news()))
    }
    route("GET", "/api/app/list") { r ->
        val b = r.q("board")
        val list = Market.stocks.filter { b.isEmpty() || it.board == b }
        val key: (Stock) -> Double = when (r.q("sort")) { "pct" -> { s -> s.pct }; "close" -> { s -> s.last }; "volume" -> { s -> s.today.v }; else -> { s -> s.speed } }
        val sorted = if (r.q("order") == "asc") list.sortedBy(key) else list.sortedByDescending(key)
        val size = r.int("size", 20); val page = r.int("page", 1)
        ok("total" to list.size, "items" to arr(sorted.drop((page - 1) * size).take(size).map {
            // name: the code line under stock_name; vol_price: the amount traded in the last minute
            Market.row(it).put("stock_name", it.name).put("name", it.market + it.symbol).put("pct_change", it.pct).put("speed", it.speed)
                .put("volume", it.today.v).put("vol_price", it.minuteAmount).put("is_index_eq", "false").put("is_kzz", "false")
        }))
    }
    route("GET", "/api/quotes/quote") { r -> stock(r)?.let { json(Market.quote(it).put("ok", true)) } ?: fail("unknown code", 404) }
    route("GET", "/api/quotes/minute") { r -> stock(r)?.let { json(Market.minuteJson(it).put("ok", true)) } ?: fail("unknown code", 404) }
    val bars: Handler = { r -> stock(r)?.let { s -> ok("bars" to arr(Market.bars(s, r.q("period", "day"), r.int("limit", 120)).map { it.json() })) } ?: fail("unknown code", 404) }
    route("GET", "/api/quotes/kline", bars); route("GET", "/api/quotes/bars", bars)
    val anns: Handler = { r -> stock(r)?.let { s -> ok("items" to arr(announcements(s).take(r.int("limit", 12)))) } ?: fail("unknown code", 404) }
    route("GET", "/api/announcements", anns); route("GET", "/api/quotes/announcements", anns)
    route("GET", "/api/app/article") { r ->
        val id = r.q("id").removePrefix("ann:")
        val a = Market.stocks.flatMap(::announcements).firstOrNull { it.getString("id") == id }
            ?: news().firstOrNull { it.getString("id") == id }?.let { obj("title" to it["title"], "date" to it["time"], "body" to it["body"]) }
        a?.let { ok("title" to it["title"], "date" to it.optString("date"), "source" to "StockLibs", "body" to it["body"]) } ?: fail("no such article", 404)
    }
    route("GET", "/api/quotes/news") { r -> ok("items" to arr(news().take(r.int("limit", 30)))) }
    route("GET", "/api/quotes/news/detail") { r -> news().firstOrNull { it.getString("id") == r.q("id") }?.let { ok("items" to arr(listOf(it))) } ?: fail("no such article", 404) }
    route("GET", "/api/quotes/search") { r ->
        val q = r.q("q").trim().lowercase()
        ok("items" to arr(if (q.isEmpty()) emptyList() else (Market.stocks + Market.indices)
            .filter { q in it.code || q in it.name.lowercase() }.take(20).map { obj("name" to it.name, "market" to it.market, "symbol" to it.symbol) }))
    }
    route("GET", "/api/sector") { r ->
        val x = Market.sectors.firstOrNull { it.code == r.q("code") } ?: return@route fail("no such sector", 404)
        ok("sector" to Market.sectorJson(x), "stats" to obj("up" to x.members.count { it.pct > 0 }, "down" to x.members.count { it.pct < 0 },
            "avg_pct" to Market.sectorPct(x)), "members" to arr(Market.gainers(x.members).map(Market::row)))
    }
    route("GET", "/api/sectors/bars") { r ->
        val x = Market.sectors.firstOrNull { it.code == r.q("code") } ?: return@route fail("no such sector", 404)
        // The sector index: 1000 times the members' average price relative to their first close
        val per = x.members.map { s -> Market.bars(s, r.q("period", "day"), r.int("limit", 120)).let { b -> b to b.first().c } }
        val n = per.minOf { it.first.size }
        ok("bars" to arr((0 until n).map { i ->
            fun avg(f: (Bar) -> Double) = round2(1000 * per.map { (b, base) -> f(b[b.size - n + i]) / base }.average())
            Bar(per[0].first[per[0].first.size - n + i].d, avg { it.o }, avg { it.h }, avg { it.l }, avg { it.c }, per.sumOf { (b, _) -> b[b.size - n + i].v }).json()
        }))
    }

    // —— watchlist (two sets of paths, one list) ——
    fun find(b: JSONObject) = Market.stocks.firstOrNull { it.market.equals(b.optString("market"), true) && it.symbol == b.optString("symbol") }
    route("GET", "/api/watchlist") { r -> r.user?.let { u -> ok("items" to arr(u.watch.map { obj("market" to it.market, "symbol" to it.symbol) })) } ?: needLogin() }
    route("POST", "/api/watchlist/add") { r ->
        val u = r.user ?: return@route needLogin(); val s = find(r.body) ?: return@route fail("unknown stock", 404)
        if (s !in u.watch) u.watch += s; ok()
    }
    route("POST", "/api/watchlist/remove") { r ->
        val u = r.user ?: return@route needLogin(); val s = find(r.body) ?: return@route fail("unknown stock", 404)
        u.watch -= s; ok()
    }
    route("GET", "/api/app/watchlist") { r -> r.user?.let { u -> ok("items" to arr(u.watch.map(Market::row))) } ?: needLogin() }
    route("POST", "/api/app/watchlist/toggle") { r ->
        val u = r.user ?: return@route needLogin(); val s = find(r.body) ?: return@route fail("unknown stock", 404)
        val added = s !in u.watch
        if (added) u.watch += s else u.watch -= s
        ok("added" to added)
    }
    route("GET", "/api/app/watchlist/feed") { r ->
        val u = r.user ?: return@route needLogin()
        ok("items" to arr(u.watch.flatMap(::announcements).sortedByDescending { it.getString("date") }.take(r.int("limit", 10))))
    }
}
