package cc.teldatro.stocklibs

import org.json.JSONObject

// 拉历史命中（/api/app/formula/history-hits）原始 JSON，由调用方解析。
suspend fun fetchHistoryHits(brief: FormulaBrief, lang: String): JSONObject? =
    Api.get("/api/app/formula/history-hits?code=${brief.code}&limit=600&lang=$lang").json
