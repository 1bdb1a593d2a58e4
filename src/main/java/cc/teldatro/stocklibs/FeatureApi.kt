package cc.teldatro.stocklibs

import org.json.JSONObject

/** The screener's server calls. */
object FeatureApi {
    /** Runs a screen: body {formula, as?}; answers {ok, hits, totalHits, scanned, message}. */
    suspend fun screenerSearch(body: JSONObject, lang: String): Api.Res = Api.post("/api/app/screener/search?lang=$lang", body)

    /** Turns a plain request into a formula: {ok, formula, hint, nodes, maxPerMin}. */
    suspend fun screenerGenerate(prompt: String, lang: String): Api.Res =
        Api.post("/api/app/screener/generate?lang=$lang", Api.body("prompt" to prompt))
}
