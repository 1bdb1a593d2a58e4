/*
 * Defines typed routes for detail screens as a sealed interface, so a `when` over Page can be
 * exhaustive. Routes that need arguments are data classes compared by their fields, and those that
 * need none are data objects with a single instance each.
 */
package cc.teldatro.stocklibs

/** 詳細畫面用的強型別路由。 */
sealed interface Page {
    /**
     * Two Stock routes are equal only when market, symbol and name all match.
     */
    data class Stock(val market: String, val symbol: String, val name: String) : Page
    /**
     * Formula carries a whole FormulaBrief, so its equality follows FormulaBrief's own equals.
     */
    data class Formula(val brief: FormulaBrief) : Page
    data class Sector(val code: String, val name: String) : Page
    data class Ann(val id: String, val code: String, val title: String, val name: String) : Page
    data class News(val id: String) : Page

    /** 通知中心。 */
    data object Messages : Page

    // 選股
    data object Screener : Page

    // 我的策略（公式）
    data object MyFormulas : Page

    // 策略編輯
    data class FormulaEdit(val code: String) : Page

    // 模擬交易
    data object Sim : Page

    /**
     * Unlike Sim, SimDetail carries an id and name.
     */
    data class SimDetail(val id: String, val name: String) : Page

    // 個人專區入口
    data object Member : Page
    /**
     * These personal-area routes take no arguments.
     */
    data object Points : Page
    data object Subscriptions : Page
    data object Orders : Page
    data object Login : Page
    data object Recharge : Page
    data object Redeem : Page
    data object Profile : Page
    data object Password : Page

    // 搜尋／收藏／新聞列表
    data object Search : Page
    data object Favorites : Page
    data object NewsList : Page

    /** 尚未完成的占位畫面。 */
    data class Wip(val key: String) : Page
}
