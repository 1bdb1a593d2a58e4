package cc.teldatro.stocklibs

/** Fetches up to 50 of the user's orders in the given language. */
suspend fun ordersRequest(lang: String): Api.Res =
    Api.get("/api/app/orders?limit=50&lang=$lang")
