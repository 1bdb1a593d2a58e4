/*
 * Fetches up to 50 points entries, localised by the lang value.
 */
package cc.teldatro.stocklibs

suspend fun fetchPoints(lang: String): Api.Res {
  return Api.get("/api/app/points?limit=50&lang=" + lang)
}
