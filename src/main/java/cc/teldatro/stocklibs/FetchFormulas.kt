package cc.teldatro.stocklibs

import org.json.JSONObject

/**
 * Language goes into the query unescaped; the server caps results at 60.
 */
suspend fun fetchFormulas(lang: String): Api.Res =
    Api.get("/api/app/signals/formulas?lang=$lang&limit=60")

/** A formula of mine for editing: {ok, formula{name_json, desc_json, details_json, formula_body, ...}}. */
suspend fun loadFormula(code: String): Api.Res = Api.get("/api/app/formula/edit?code=$code")

/** Saves a new formula; the answer carries its code. */
suspend fun postFormula(body: JSONObject): Api.Res = Api.post("/api/app/formula/save", body)

/** Saves the formula named by the body's code. */
suspend fun postFormulaWithCode(body: JSONObject): Api.Res = Api.post("/api/app/formula/save", body)

/** Sends the review verification code for the formula. */
suspend fun sendVerifyCode(code: String): Api.Res = Api.post("/api/app/formula/send-code", Api.body("code" to code))
