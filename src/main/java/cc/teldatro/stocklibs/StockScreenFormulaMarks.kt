/*
 * Requests formula marks for a market, symbol and language on the IO dispatcher and returns the
 * raw response.
 */
package cc.teldatro.stocklibs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StockScreenFormulaMarks(mkt: String, sym: String, lang: String): Api.Res = withContext(Dispatchers.IO) {
        Api.get("/api/formula-marks?market=$mkt&symbol=$sym&hold=5&lang=$lang")
}
