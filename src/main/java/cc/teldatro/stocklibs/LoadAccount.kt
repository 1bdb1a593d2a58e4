package cc.teldatro.stocklibs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 加载我的页：GET /api/app/account。 */
suspend fun loadAccount(lang: String): Api.Res =
    withContext(Dispatchers.IO) { Api.get("/api/app/account?lang=$lang") }
