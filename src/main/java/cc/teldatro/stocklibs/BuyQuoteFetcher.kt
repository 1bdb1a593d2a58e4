/*
 * Requests the buy quote for one formula code and language.
 */
package cc.teldatro.stocklibs

import org.json.JSONObject

// 拉开仓推荐报价（/api/app/formula/buy）。ok 不为 true 时返回 null。
suspend fun fetchBuyQuote(brief: FormulaBrief, lang: String): JSONObject? {
    val g = Api.get("/api/app/formula/buy?code=${brief.code}&lang=$lang")
    // An absent or false ok gives null.
    return if (g.json != null && g.json.optBoolean("ok")) g.json else null
}
