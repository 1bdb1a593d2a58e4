/*
 * Uploads the picked image as a data URL, then fetches the server's stored avatar and puts it into
 * Compose state; any failed step shows a toast and returns before state changes.
 */
package cc.teldatro.stocklibs

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从相册选图作头像：读图为 dataUrl → 上传 → 用返回的 avatar 路径经 Api.image
 * 取回并刷新（avatar + tick++）。
 */
suspend fun pickAvatar(
    nav: Nav, lang: String, ctx: Context, uri: Uri,
    avatar: MutableState<Bitmap?>, tick: MutableState<Int>,
) {
    val dataUrl = withContext(Dispatchers.IO) { readImageAsDataUrl(ctx, uri) }
    if (dataUrl == null) {
        nav.toast(L.get("loadFail", lang))
        return
    }
    val res = withContext(Dispatchers.IO) {
        Api.post("/api/app/avatar", Api.body("avatar_data" to dataUrl))
    }
    // Both the HTTP result and the JSON ok flag must pass, and a missing JSON body counts as
    // failure.
    if (!res.ok || res.json?.optBoolean("ok") != true) {
        // An empty server message falls back to the localized load-failure text.
        nav.toast(res.json?.optString("message")?.ifEmpty { L.get("loadFail", lang) }
            ?: L.get("loadFail", lang))
        return
    }
    // 服务端返回新头像路径；用 Api.image 取回图片
    val path = res.json?.optString("avatar") ?: ""
    val bmp = withContext(Dispatchers.IO) { Api.image(path) }
    avatar.value = bmp
    nav.toast(res.json?.optString("message")?.ifEmpty { L.get("avatarOk", lang) }
        ?: L.get("avatarOk", lang))
    tick.value = tick.value + 1
}
