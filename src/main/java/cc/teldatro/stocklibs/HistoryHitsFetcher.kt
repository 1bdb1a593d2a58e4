package cc.teldatro.stocklibs

import org.json.JSONObject

// 拉历史命中（/api/app/formula/history-hits）原始 JSON，由调用方解析。
suspend fun fetchHistoryHits(brief: FormulaBrief, lang: String): JSONObject? =
    Api.historyHits(brief.code, lang)
