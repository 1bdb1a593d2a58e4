/*
 * Shows exactly one toast per call; only the newer-version branch continues into AppUpdate.ask.
 */
package cc.teldatro.stocklibs

import android.content.Context

/**
 * 手动"检查更新"：拉最新版本信息；有新版就提示版本号并走 AppUpdate.ask。
 */
suspend fun checkForUpdate(nav: Nav, lang: String, ctx: Context) {
    val info = Updater.check()
    if (info == null) {
        nav.toast(L.get("loadFail", lang))
    } else if (info.versionCode <= Api.APP_BUILD) {
        nav.toast(L.get("upToDate", lang))
    } else {
        nav.toast(L.get("newVersion", lang) + " " + info.versionName)
        AppUpdate.ask(ctx, nav, lang, info)
    }
}
