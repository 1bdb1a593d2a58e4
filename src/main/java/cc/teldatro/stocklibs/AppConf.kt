/*
 * Builds an AppConf from the config object inside a server response and falls back to built-in
 * values for anything missing or invalid. A null response or a missing config object yields
 * defaults() as a whole. Otherwise tabs, sizes and manual-pay settings are each checked and
 * defaulted separately.
 */
package cc.teldatro.stocklibs

import org.json.JSONObject

/**
 * App 配置，从响应的 config 对象解析。
 * tabs 是底部导航。
 * 任何分支缺失都回落到内置默认，保证离线/异常时仍可用。
 */
data class AppConf(
    val tabs: List<TabConf>,
    val centerStyle: String,    // center_style，默认 flat
    val sizeList: Int,          // sizes.list，5..50，默认 20
    val sizeMarket: Int,        // sizes.market，5..50，默认 30
    val sizeHome: Int,          // sizes.home_rows，5..30，默认 8
    val manualPay: Boolean,     // manual_pay.enabled
    val manualQr: String,       // manual_pay.qr_url
    val memberPerks: String = "",
    val showDemo: Boolean = false,
    val defaultSignalMode: String = "pct",
) {
    companion object {
        /**
         * Tab ids outside this set are dropped by parse.
         */
        val KNOWN = setOf("home", "quotes", "market", "watch", "mine")

        fun defaults() = AppConf(
            listOf(
                TabConf("home", "", "home"),
                TabConf("quotes", "", "chart"),
                TabConf("market", "", "bag"),
                TabConf("watch", "", "star"),
                TabConf("mine", "", "user")
            ),
            centerStyle = "flat",
            sizeList = 20,
            sizeMarket = 30,
            sizeHome = 8,
            manualPay = true,   // 未下发时默认开启
            manualQr = "https://stocklibs.example/img/wechat-pay-qr.png"  // 默认收款二维码
        )

        fun parse(j: JSONObject?): AppConf {
            if (j == null) return defaults()
            val cfg = j.optJSONObject("config") ?: return defaults()
            val arr = cfg.optJSONArray("tabs")
            val list = mutableListOf<TabConf>()
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                // Entries that are not objects, or whose id is not in KNOWN, are skipped. An empty
                // icon becomes "home", labels may stay empty, and duplicate ids are kept.
                if (id in KNOWN) list.add(TabConf(id, o.optString("label"), o.optString("icon").ifEmpty { "home" }))
            }
            val sizes = cfg.optJSONObject("sizes")
            val mp = cfg.optJSONObject("manual_pay")
            val def = defaults()
            // No usable tabs means the five default tabs. A missing or out-of-range size falls
            // back, since optInt gives 0: list 60 becomes 20, while home_rows 30 is kept.
            // memberPerks, showDemo and defaultSignalMode are never read here, so they keep their
            // constructor defaults.
            return AppConf(
                tabs = list.ifEmpty { defaults().tabs },
                centerStyle = cfg.optString("center_style").ifEmpty { "flat" },
                sizeList = sizes?.optInt("list")?.takeIf { it in 5..50 } ?: 20,
                sizeMarket = sizes?.optInt("market")?.takeIf { it in 5..50 } ?: 30,
                sizeHome = sizes?.optInt("home_rows")?.takeIf { it in 5..30 } ?: 8,
                manualPay = mp?.optBoolean("enabled", def.manualPay) ?: def.manualPay,
                manualQr = mp?.optString("qr_url")?.ifEmpty { def.manualQr } ?: def.manualQr
            )
        }
    }
}
