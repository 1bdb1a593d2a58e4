package cc.teldatro.stocklibs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 加载我的页：GET /api/app/account。 */
suspend fun loadAccount(lang: String): Api.Res =
    withContext(Dispatchers.IO) { Api.get("/api/app/account?lang=$lang") }

/**
 * The member record and the plans, as (account, plans). The pair is built left to right, so the
 * account request completes before the plans request starts; both run on the IO dispatcher.
 */
suspend fun loadMemberAndPlans(lang: String): Pair<Api.Res, Api.Res> = withContext(Dispatchers.IO) {
    Api.getWithStatus("/api/account", lang) to Api.getWithStatus("/api/account/plans", lang)
}
