package cc.teldatro.stocklibs

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 全局更新状态：任意页都可触发更新弹窗 */
object AppUpdate {
    /**
     * Compose state, so Host recomposes when ask stores an info; a second ask before dismissal
     * replaces the first.
     */
    private var pending by mutableStateOf<Updater.Info?>(null)
    /**
     * Only info is kept; ctx, nav and lang are not used here.
     */
    fun ask(ctx: Context, nav: Nav, lang: String, info: Updater.Info) { pending = info }
    /**
     * Dismissing clears pending, which is what hides the dialog again.
     */
    @Composable fun Host(lang: String) = UpdateDialog(pending, lang) { pending = null }
}
