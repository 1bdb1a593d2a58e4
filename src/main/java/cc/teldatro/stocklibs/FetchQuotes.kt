/*
 * Requests one page of the quote list, sorted by a field in ascending or descending order, for one
 * board.
 */
package cc.teldatro.stocklibs

internal suspend fun fetchQuotes(pageSize: Int, lang: String, sort: String, desc: Boolean, page: Int, board: String): Api.Res =
    Api.get("/api/app/list?sort=$sort&order=${if (desc) "desc" else "asc"}&page=$page&size=$pageSize&lang=$lang&board=$board")
