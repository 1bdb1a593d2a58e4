/*
 * Sends a quote search query through Api.get.
 */
package cc.teldatro.stocklibs

import java.net.URLEncoder

/**
 * Only text is URL-encoded; lang is inserted unchanged.
 */
internal fun quoteSearch(text: String, lang: String) =
    Api.get("/api/quotes/search?q=${URLEncoder.encode(text, "UTF-8")}&lang=$lang")
