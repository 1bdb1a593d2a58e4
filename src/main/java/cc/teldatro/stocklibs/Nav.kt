/*
 * Bundles page, tab, toast, session, chart and payment actions as function-typed properties, which
 * the builder of a Nav supplies.
 */
package cc.teldatro.stocklibs

/**
 * Every property is required and has no default, so each action must be given.
 */
class Nav(
    val push: (Page) -> Unit,
    val pop: () -> Unit,
    val goTab: (Int) -> Unit,
    val toast: (String) -> Unit,
    /** 退出登录 */
    val signOut: () -> Unit,
    /** 会话状态变更（登录成功/退出） */
    val loginChanged: () -> Unit,
    /** 打开 K 线图 */
    val openChart: (payCid: String, name: String, url: String) -> Unit,
    /** 打开历史行情 */
    val openHistory: (code: String, url: String) -> Unit,
    /** 人工开通 */
    val manualPay: () -> Unit,
)
