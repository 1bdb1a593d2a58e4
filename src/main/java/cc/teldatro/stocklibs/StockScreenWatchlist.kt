/*
 * Fetches the app watchlist on the IO dispatcher and returns the raw response.
 */
package cc.teldatro.stocklibs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StockScreenWatchlist(): Api.Res =
    withContext(/* context = */ Dispatchers.IO) { Api.get("/api/app/watchlist") }
