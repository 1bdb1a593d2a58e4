package cc.teldatro.stocklibs

/**
 * Language goes into the query unescaped; the server caps results at 60.
 */
suspend fun fetchFormulas(lang: String): Api.Res =
    Api.get("/api/app/signals/formulas?lang=$lang&limit=60")
