/*
 * Loads up to 120 bars for a code and the current period on the IO dispatcher, parsing the bars
 * array into candles. The result is empty when both attempts yield nothing.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StockScreenCandles(code: String, period: MutableState<String>): List<Candle> =
        withContext(Dispatchers.IO) {
            // Up to two attempts; the first non-empty result wins.
            repeat(2) {
                // period.value is read again on each attempt.
                val j = Api.get("/api/quotes/bars?code=$code&period=${period.value}&limit=120", 45).json
                val parsed = parseCandles(j?.optJSONArray("bars"))
                if (parsed.isNotEmpty()) return@withContext parsed
            }
            emptyList()
        }
