package cc.teldatro.stocklibs

/**
 * rows is passed straight to the server as the requested row count.
 */
suspend fun fetchHome(lang: String, rows: Int): Api.Res =
    Api.get("/api/app/home?lang=$lang&rows=$rows")

/** Today's signal blocks: {ok, date, logged_in, blocks[{name, count, locked, paid, items}]}. */
fun sigData(lang: String): Api.Res =
    Api.get("/api/app/signals/today?lang=$lang")
