package cc.teldatro.stocklibs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 支付助手：查订单状态、取支付链接，并用 Chrome Custom Tabs 打开收银台。 */
object Pay {
    /**
     * Anything starting with "http" (including https) is kept as is. Otherwise the path is
     * appended to the fixed host.
     */
    fun abs(url: String): String =
        if (url.startsWith("http")) url else "https://quotes.example" + url

    /** 在 Custom Tab 打开支付 URL（相对路径补全域名），失败回退系统浏览器。 */
    fun open(ctx: Context, url: String): Boolean {
        val u = abs(url)
        return try {
            val intent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            // NEW_TASK lets a non-Activity context start the tab.
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.launchUrl(ctx, Uri.parse(u))
            true
        } catch (_: Exception) {
            // If the Custom Tab can't be launched, the browser fallback's result is returned
            // instead.
            Updater.openInBrowser(ctx, u)
        }
    }

    /**
     * 查询一次订单状态；响应 ok 时返回响应 JSON，否则返回 null。
     */
    suspend fun status(orderNo: String): JSONObject? = withContext(Dispatchers.IO) {
        val r = Api.get("/api/app/pay/status?no=${Uri.encode(orderNo)}")
        // Returns null when the response has no JSON or ok is false.
        r.json?.takeIf { it.optBoolean("ok") }
    }

    /** 获取订单的支付跳转链接；订单号为空或请求失败时回退 fallback。 */
    suspend fun link(orderNo: String, fallback: String): String = withContext(Dispatchers.IO) {
        if (orderNo.isEmpty()) return@withContext fallback
        try {
            val r = Api.get("/api/app/pay/url?no=${Uri.encode(orderNo)}")
            val u = r.json?.optString("url") ?: ""
            // The link is used only when the HTTP call succeeded, the body says ok, and the url is
            // non-empty.
            if (r.ok && r.json?.optBoolean("ok") == true && u.isNotEmpty()) abs(u) else fallback
        } catch (_: Exception) {
            fallback
        }
    }
}
