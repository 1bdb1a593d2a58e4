package cc.teldatro.stocklibs

import org.json.JSONObject

/**
 * Issues the same request as newsListRequest: 30 items, lang unencoded.
 */
suspend fun newsRequest(lang: String): Api.Res =
    Api.get("/api/quotes/news?limit=30&lang=$lang")

/** One article: {ok, items[{title, time, content}]}. */
suspend fun newsBodyRequest(id: String, lang: String): Api.Res =
    Api.get("/api/quotes/news/detail?id=${java.net.URLEncoder.encode(id, "UTF-8")}&lang=$lang")

/** The first data item of an ok response, or null. */
fun Api.Res.firstDat(): JSONObject? = if (ok) json?.optJSONArray("items")?.optJSONObject(0) else null

/** An HTML body as plain text with its paragraphs. */
fun html(s: String): String = android.text.Html.fromHtml(s, android.text.Html.FROM_HTML_MODE_COMPACT).toString().trim()
