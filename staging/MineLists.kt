package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** GET /api/app/mine — 收藏 */
fun favoritesRes(lang: String): Api.Res? = Api.get("/api/app/mine?lang=$lang")

/** POST /api/app/messages/read — 标已读再刷新 */
suspend fun markMessagesRead(
    lang: String,
    rows: MutableState<List<JSONObject>>,
    unread: MutableState<Int>,
) {
    // The POST runs on the IO dispatcher so the network call stays off the caller's thread, and it
    // finishes before the reload that follows.
    withContext(Dispatchers.IO) {
        Api.post("/api/app/messages/read", Api.body("all" to 1))
    }
    // Reloading after the POST lets rows and unread pick up the server's read state.
    messagesScreenLoad(lang, rows, unread)
}

/**
 * Same flow for a single message, sent by id instead of all.
 */
suspend fun markMessageRead(
    id: Int,
    lang: String,
    rows: MutableState<List<JSONObject>>,
    unread: MutableState<Int>,
) {
    withContext(Dispatchers.IO) {
        Api.post("/api/app/messages/read", Api.body("id" to id))
    }
    messagesScreenLoad(lang, rows, unread)
}

/** GET /api/app/mine — 我的公式 */
fun myFormulasRes(lang: String): Api.Res? = Api.get("/api/app/mine?lang=$lang")

/** GET /api/app/mine — 订阅 */
fun subscriptionsRes(lang: String): Api.Res? = Api.get("/api/app/mine?lang=$lang")
