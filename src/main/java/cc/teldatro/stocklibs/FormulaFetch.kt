/*
 * Requests the formula for brief.code with hold fixed at 5, then the index quote, one after the
 * other, and returns both results.
 */
package cc.teldatro.stocklibs

internal suspend fun fetchFormula(brief: FormulaBrief, lang: String): Pair<Api.Res, Api.Res> {
    val formula = Api.get("/api/app/formula?code=${brief.code}&hold=5&lang=$lang")
    // quote for the 上证 index (sh000001)
    val quote = Api.get("/api/quotes/quote?code=sh000001")
    return formula to quote
}
