package cc.teldatro.stocklibs

/**
 * lang is inserted into the query unencoded, so it should be a plain language code.
 */
suspend fun fetchSimList(lang: String) = Api.get("/api/app/sim?lang=$lang")

/** One simulated account: {ok, portfolio, positions, orders}. */
suspend fun loadSim(id: String, lang: String) = Api.get("/api/app/sim/detail?id=$id&lang=$lang")
