package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

// Up to two attempts; the first non-empty result wins.
internal suspend fun loadFullChartBars(code: String, period: MutableState<String>): List<Candle> {
    repeat(2) {
        // Each attempt rereads period.value, so a change made between attempts takes effect; 45L
        // is passed to Api.get.
        val order = Api.get("/api/quotes/bars?code=$code&period=${period.value}&limit=120", 45L).json
        val parsed = parseCandles(order?.optJSONArray("bars"))
        if (parsed.isNotEmpty()) return parsed
    }
    return emptyList()
}
