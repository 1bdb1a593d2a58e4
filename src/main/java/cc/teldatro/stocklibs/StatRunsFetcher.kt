package cc.teldatro.stocklibs

import org.json.JSONObject

// 拉统计批次（/api/app/formula/stat-matrix）→ runs。
suspend fun fetchStatRuns(brief: FormulaBrief): List<JSONObject> =
    items(Api.get("/api/app/formula/stat-matrix?code=${brief.code}").json, "batches")
