package cc.teldatro.stocklibs

/**
 * lang is inserted into the query unencoded, so it should be a plain language code.
 */
suspend fun fetchSimList(lang: String) = Api.get("/api/app/sim?lang=$lang")
