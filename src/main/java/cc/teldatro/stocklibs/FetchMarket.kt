/*
 * Requests market data for one scope, capped at 60 entries, in the given language.
 */
package cc.teldatro.stocklibs

internal suspend fun fetchMarket(lang: String, scope: String): Api.Res =
    Api.get("/api/app/market?scope=$scope&limit=60&lang=$lang")
