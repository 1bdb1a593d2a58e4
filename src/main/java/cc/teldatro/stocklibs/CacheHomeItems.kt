/*
 * Stores a home JSON object under the given cache key through Api.cachePut.
 */
package cc.teldatro.stocklibs

import org.json.JSONObject

internal suspend fun cacheHomeItems(cacheKey: String, j: JSONObject) {
    Api.cachePut(cacheKey, j)
}
