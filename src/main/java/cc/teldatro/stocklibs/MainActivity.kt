/*
 * Hosts the whole app in one activity: onCreate initialises Api, then sets StockLibsApp as the
 * content. StockLibsApp owns all shell state (language, skin, tab index, page stack, toast,
 * session counter, config, update info, chart overlays and the manual-pay flag). It builds a Nav
 * whose callbacks change that state, and hands the state holders to AppProviders. AppScaffold
 * draws the top bar, then either the topmost pushed page through PageHost or the current tab's
 * screen, the bottom bar only while nothing is pushed, and the overlays on top. Back presses close
 * the chart overlay, then the history overlay, then the top pushed page, and finally return to tab
 * 0.
 */
package cc.teldatro.stocklibs

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 全 App 外壳：可配置底部导航（N 个栏位 + 可选中心凸起）。tab = 真导航页（内部状态机，底栏保留）；跳转 = 压栈，底栏隐藏。
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Api is initialised before setContent, so StockLibsApp never runs against an uninitialised
        // client.
        Api.init(this)
        setContent { StockLibsApp() }
    }
}

/**
 * Every piece of shell state is created here with remember, so it survives recomposition. The
 * MutableState holders themselves are passed down, not just their values, so children can write
 * back.
 */
@Composable
fun StockLibsApp() {
    // The start language comes from Api.lang, and the lang effect below writes each change back to
    // it.
    val langState = remember { mutableStateOf(Api.lang) }
    var lang by langState
    // Api.skin holds a stored enum name; Skin.valueOf throws on an unknown name, so runCatching
    // falls back to Skin.Ink.
    val skinState = remember { mutableStateOf(runCatching { Skin.valueOf(Api.skin) }.getOrDefault(Skin.Ink)) }
    var skin by skinState
    // 底栏当前 tab 索引
    val tabState = remember { mutableStateOf(0) }
    var tabIndex by tabState
    // 导航栈：跳转页叠其上；空 = 显示当前底栏 tab
    val stackState = remember { mutableStateOf(listOf<Page>()) }
    // The last element is the visible page. An empty list means the current tab root is shown, and
    // dropLast(1) on an empty list just leaves it empty.
    var stack by stackState
    val toastState = remember { mutableStateOf<String?>(null) }
    // A non-null toast is drawn by AppScaffold and cleared again by the timed effect further down.
    var toast by toastState
    // 登录态版本号：自增即复位依赖它的子页
    val sessionState = remember { mutableStateOf(0) }
    var session by sessionState
    // 可变 App 配置（默认占位；LaunchedEffect 拉取成功后覆盖）
    val confState = remember { mutableStateOf(AppConf.defaults()) }
    var conf by confState
    // 自更新结果（null=无更新/未检查）
    val updateState = remember { mutableStateOf<Updater.Info?>(null) }
    var update by updateState
    // 分时/日K 全屏叠层
    val chartState = remember { mutableStateOf<FsChart?>(null) }
    var chartSrc by chartState
    val histState = remember { mutableStateOf<FsHist?>(null) }
    // A non-null histSrc shows HistoryHitsFullScreen; while either overlay is non-null, the screen
    // is locked to landscape.
    var histSrc by histState
    // 人工开通弹窗开关（nav.manualPay）
    val manualPayState = remember { mutableStateOf(false) }

    // 语言切换或首启：按当前语言拉取整份配置，成功则替换占位
    LaunchedEffect(lang) {
        Api.lang = lang   // kept for the next start
        // ConfigFetch gets the state holder rather than its value and is invoked on the IO
        // dispatcher. If the fetch fails, conf keeps its previous value, which on first start is
        // AppConf.defaults().
        val r = withContext(Dispatchers.IO) { ConfigFetch(langState)() }
        if (r.ok) conf = AppConf.parse(r.json)
    }
    // Stores the enum name, which the Skin.valueOf call above reads back on the next start.
    LaunchedEffect(skin) { Api.skin = skin.name }
    // 启动时静默检查更新
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once while StockLibsApp stays composed; a null result means
        // no update prompt is shown.
        update = Updater.hasUpdate()
    }

    // Map.getValue throws if skinSchemes has no entry for the current skin, so every Skin value
    // needs a scheme.
    val scheme = skinSchemes().getValue(skin)
    val sc = stockColors(skin)
    // 导航回调：压栈 / 出栈 / 切 tab / 提示 / 登出 / 重新登录 / 分时 / 日K / 全局添加
    val nav = remember {
        // Nav is remembered once, so its lambdas go through the delegated state holders and always
        // see current values, not a snapshot. goTab also clears the stack, so a tab switch always
        // lands on the tab root. The logout callback clears Api.token before resetting Rt and
        // bumping session, while the next callback resets and bumps without touching the token.
        Nav(
            { stack = stack + it },
            { stack = stack.dropLast(1) },
            { tabIndex = it; stack = emptyList() },
            { toast = it },
            { Api.token = null; Rt.reset(); session++ },
            { Rt.reset(); session++ },
            { a, b, c -> chartSrc = FsChart(a, b, c) },
            { a, b -> histSrc = FsHist(a, b) },
            { manualPayState.value = true },
        )
    }
    // This is null when the context is not an Activity, and then the landscape lock below does
    // nothing.
    val activity = LocalContext.current as? Activity
    // 会话失效时回主线程复位实时连接并自增 session
    LaunchedEffect(Unit) {
        // The handler posts to the main looper, so Rt.reset and the session increment run on the
        // main thread whichever thread Api invokes it from.
        Api.onNeedLogin = {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                Rt.reset()
                session++
            }
        }
    }
    // Keyed on toast: a new message cancels the running delay and starts a new 1700 ms one, so
    // each toast stays 1.7 s after its latest change.
    androidx.compose.runtime.LaunchedEffect(toast) { if (toast != null) { kotlinx.coroutines.delay(1700); toast = null } }
    // 分时/日K 叠层锁横屏；退出恢复
    val full = (chartSrc != null) || (histSrc != null)
    // Keyed on full, so the effect re-runs only when the overlay state flips. Going straight from
    // the chart to the history overlay keeps full true and keeps the lock in place.
    androidx.compose.runtime.DisposableEffect(full) {
        if (full && activity != null) {
            activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // onDispose runs when full turns false or StockLibsApp leaves composition, and it
            // releases the orientation back to unspecified.
            onDispose { activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        } else onDispose { }
    }
    // Android 返回键优先弹最上层：先分时/日K叠层 → 压栈页 → tab 回 0
    androidx.activity.compose.BackHandler(chartSrc != null) { chartSrc = null }
    // Each overlay handler is enabled only while its own overlay is open. The stack and tab
    // handlers below are registered later and so take priority, which is why they also check that
    // no overlay is open.
    androidx.activity.compose.BackHandler(histSrc != null) { histSrc = null }
    CompositionLocalProvider(LocalStockColors provides sc) {
        // AppProviders receives the state holders so the content under it can both read and write
        // shell state.
        AppProviders(confState, scheme, langState, nav, chartState, histState, stackState, tabState, sessionState, skinState, toastState, manualPayState, updateState)()
    }
    // This is declared after the content, so it takes Back ahead of the handlers composed inside
    // AppProviders; it pops exactly one page.
    androidx.activity.compose.BackHandler(stack.isNotEmpty() && chartSrc == null && histSrc == null) { nav.pop() }
    // On a tab other than 0 with nothing pushed, Back returns to tab 0. On tab 0 with an empty
    // stack, none of these handlers is enabled, and the system default applies.
    androidx.activity.compose.BackHandler(stack.isEmpty() && tabIndex != 0 && chartSrc == null && histSrc == null) { nav.goTab(0) }
}

/**
 * The app's body inside AppProviders: top bar, the tab root or the top pushed page, bottom bar,
 * the full-screen overlays, the add sheet, the update prompt and the toast.
 */
@Composable
fun AppScaffold(nav: Nav, chartState: MutableState<FsChart?>, histState: MutableState<FsHist?>, langState: MutableState<String>,
    stackState: MutableState<List<Page>>, confState: MutableState<AppConf>, tabState: MutableState<Int>, sessionState: MutableState<Int>,
    skinState: MutableState<Skin>, toastState: MutableState<String?>, manualPayState: MutableState<Boolean>, updateState: MutableState<Updater.Info?>) {
    // The var delegates are written here (lang, skin, overlays, update); the val ones are only
    // read and change through Nav or StockLibsApp.
    var lang by langState; var skin by skinState; var chartSrc by chartState; var histSrc by histState; var update by updateState
    val stack by stackState; val conf by confState; val tabIndex by tabState; val session by sessionState; val toast by toastState
    val scheme = MaterialTheme.colorScheme
    // 「全局添加」底部弹出面板开关
    var gaOpen by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(scheme.background)) {
        androidx.compose.foundation.layout.Column(Modifier.fillMaxSize()) {
            // The top bar receives the top page, or null for a tab root; with null it shows the
            // brand and the tab label instead of a back arrow.
            TopBar(nav, lang, stack.lastOrNull(), conf, tabIndex) { gaOpen = true }
            // weight(1f) gives the content all the height left between the top bar and the bottom
            // bar.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (stack.isNotEmpty()) {
                    // Only the top page is composed, so pages lower in the stack leave composition
                    // and lose their remembered state while covered.
                    PageHost(stack.last(), Modifier, nav, lang, { lang = it }, skin, { skin = it }, conf)
                } else {
                    // 数据驱动分发：按当前 tab 的 id 选页（无匹配→占位页）
                    Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // getOrNull keeps an out-of-range index from throwing, for example tab 4
                        // after a config with three tabs. The when then matches nothing, and the
                        // centred box stays empty.
                        val dest = conf.tabs.getOrNull(tabIndex)
                        when (dest?.id) {
                            "home"        -> HomeScreen(nav, lang, session)
                            "quotes"      -> QuotesScreen(nav, lang)
                            "market"      -> MarketScreen(nav, lang)
                            "watch"       -> WatchScreen(nav, lang, session)
                            "mine"        -> MineScreen(nav, lang, session, { lang = it }, skin, { skin = it })
                        }
                    }
                }
            }
            // The bottom bar is hidden while any page is pushed; tapping a tab goes through
            // nav.goTab, which also empties the stack.
            if (stack.isEmpty()) BottomBar(tabIndex, lang, conf) { nav.goTab(it) }
        }
        // Overlays are drawn after the Column in the same Box, so they cover both bars. Their
        // close callbacks null the source, which also lets the orientation lock lift.
        chartSrc?.let { c -> FullChartScreen(lang, c.market, c.symbol, c.name) { chartSrc = null } }
        histSrc?.let { h -> HistoryHitsFullScreen(nav, lang, h.stockCode, h.stockName) { histSrc = null } }
        // 全局「+」底部弹出面板
        if (gaOpen) GlobalAddSheet(lang, { gaOpen = false }, { page -> gaOpen = false; nav.push(page) }) { key -> gaOpen = false; nav.push(Page.Ann(announcementId(key), "", "", "")) }
        // 自更新提示条（仅 tab 根页显示）
        if (stack.isEmpty()) update?.let { UpdateDialog(it, lang) { update = null } }
        AppUpdate.Host(lang)
        // The dialog is opened by the manual-pay Nav callback, and closing it writes false back to
        // the state StockLibsApp created.
        if (manualPayState.value) ManualPayDialog(lang, conf.manualQr) { manualPayState.value = false }
        // The toast sits bottom-centred, 90 dp up so it clears the bottom bar, and is drawn last
        // so it stays above every other overlay.
        toast?.let { t ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                Box(Modifier.padding(bottom = 90.dp).clip(RoundedCornerShape(20.dp)).background(scheme.inverseSurface).padding(horizontal = 18.dp, vertical = 10.dp)) {
                    Text(t, color = scheme.inverseOnSurface, fontSize = 13.sp)
                }
            }
        }
    }
}

// ===== 顶栏：返回/品牌 + 标题 + 右侧按钮 =====
@Composable
private fun TopBar(nav: Nav, lang: String, page: Page?, conf: AppConf, tabIndex: Int, addSheet: () -> Unit) {
    // Any pushed page gets a back arrow on the left, and a tab root gets the brand; the right-hand
    // button always opens the add sheet.
    val cs = MaterialTheme.colorScheme
    Box(
        Modifier.fillMaxWidth().background(cs.background).padding(horizontal = 8.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // 左：返回（压栈页）/品牌（tab 根）
        Row(Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.CenterVertically) {
            if (page != null) {
                // This pops one page; the bottom bar reappears once the stack is empty.
                Text("‹", color = cs.onBackground, fontSize = 26.sp, modifier = Modifier.clickable { nav.pop() }.padding(horizontal = 10.dp))
            } else {
                BrandMark(LocalStockColors.current.up, cs.primary, 22.dp)
                Spacer(Modifier.width(7.dp))
                Text(L.get("brandName", lang), color = cs.onBackground, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Pages that carry a name use it and fall back to a localised label when it is empty. Null
        // means a tab root, titled by the tab's configured label or, if that is blank, its
        // localised id.
        val title = when (page) {
            is Page.Stock -> page.name.ifEmpty { L.get("stockDetail", lang) }
            is Page.Sector -> page.name.ifEmpty { L.get("sectors", lang) }
            is Page.Formula -> page.brief.name.ifEmpty { L.get("formulaDetail", lang) }
            is Page.News -> L.get("newsDetail", lang)
            is Page.Ann -> L.get("annTitle", lang)
            is Page.Wip -> L.get(page.key, lang)
            Page.Login -> L.get("signIn", lang)
            Page.Search -> L.get("search", lang)
            Page.Member -> L.get("member", lang)
            Page.Points -> L.get("points", lang)
            Page.Orders -> L.get("orders", lang)
            Page.MyFormulas -> L.get("myFormulas", lang)
            Page.Subscriptions -> L.get("subscriptions", lang)
            Page.Favorites -> L.get("favorites", lang)
            Page.Messages -> L.get("messages", lang)
            Page.NewsList -> L.get("news", lang)
            Page.Screener -> L.get("scrTitle", lang)
            is Page.FormulaEdit -> L.get(if (page.code.isEmpty()) "feNew" else "feTitle", lang)
            Page.Recharge -> L.get("pointsRecharge", lang)
            Page.Sim -> L.get("sim", lang)
            is Page.SimDetail -> page.name.ifEmpty { L.get("sim", lang) }
            Page.Redeem -> L.get("redeemCode", lang)
            Page.Profile -> L.get("profile", lang)
            Page.Password -> L.get("password", lang)
            // An out-of-range tab index gives an empty title rather than an exception.
            null -> conf.tabs.getOrNull(tabIndex)?.let { it.label.ifEmpty { L.get(it.id, lang) } } ?: ""
        }
        // The 92 dp side padding keeps the centred title clear of the left and right controls, and
        // a long title ends in an ellipsis.
        Text(title, color = cs.onBackground, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 92.dp))
        // 右：圆形淡底按钮，点击触发回调
        Text("\u2315", color = cs.primary, fontSize = 26.sp, modifier = Modifier
            .align(Alignment.CenterEnd).clickable { addSheet() }.clip(CircleShape).background(cs.primary.copy(0.16f)).padding(horizontal = 12.dp, vertical = 4.dp))
    }
}

// ===== 底栏：N 个栏位（数据驱动）+ 可选中心凸起 =====
@Composable
private fun BottomBar(tabIndex: Int, lang: String, conf: AppConf, onTab: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    val tabs = conf.tabs
    // An empty tab list draws no bar at all.
    if (tabs.isEmpty()) return
    // 中心凸起：仅 centerStyle=="raise" 且栏数为奇数时打洞（偶数/非 raise → -1 不打洞）
    val raiseIdx = if (conf.centerStyle == "raise" && tabs.size % 2 == 1) tabs.size / 2 else -1
    Row(
        Modifier.fillMaxWidth().background(cs.surface).padding(top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each tab gets weight 1, so all share the width equally whatever their label length.
        tabs.forEachIndexed { i, t ->
            val sel = i == tabIndex
            val isCenter = i == raiseIdx
            Column(
                Modifier.weight(1f).clickable { onTab(i) }.padding(vertical = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // offset moves only the drawing, not the layout, so the raised 52 dp circle does
                // not make the row taller.
                if (isCenter) {
                    // 中心凸起：圆形胶囊上抬 14dp，选中填主色、未选淡胶囊
                    Box(
                        Modifier.offset(y = (-14).dp).size(52.dp).clip(CircleShape)
                            .background(if (sel) cs.primary else cs.primary.copy(alpha = 0.16f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        NavIcon(t.icon, if (sel) cs.onPrimary else cs.primary, 26.dp)
                    }
                } else {
                    NavIcon(t.icon, if (sel) cs.primary else cs.onSurfaceVariant, 24.dp)
                }
                // The centre tab skips the gap because its lifted circle already leaves space
                // above the label.
                Spacer(Modifier.height(if (isCenter) 0.dp else 3.dp))
                // A blank configured label falls back to the localised tab id, the same rule
                // TopBar uses for titles.
                Text(t.label.ifEmpty { L.get(t.id, lang) }, color = if (sel) cs.primary else cs.onSurfaceVariant, fontSize = 11.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
}

/** Shows the screen of each pushed Page; a page whose screen is not in yet shows WipBox. */
@Composable
fun PageHost(page: Page, modifier: Modifier, nav: Nav, lang: String, onLang: (String) -> Unit, skin: Skin, onSkin: (Skin) -> Unit, conf: AppConf) {
    // This fills the weighted slot AppScaffold gives it, and each Page variant maps to exactly one
    // screen.
    Box(modifier.fillMaxSize()) {
        when (page) {
            is Page.Stock -> StockScreen(nav, lang, page.market, page.symbol, page.name)
            is Page.Formula -> FormulaScreen(nav, lang, page.brief)
            is Page.Sector -> SectorScreen(nav, lang, page.code, page.name)
            is Page.Ann -> AnnScreen(lang, page.id, page.code, page.title, page.name)
            is Page.News -> NewsScreen(page.id, lang)
            Page.Messages -> MessagesScreen(nav, lang)
            Page.Screener -> ScreenerScreen(nav, lang)
            Page.MyFormulas -> MyFormulasScreen(nav, lang)
            is Page.FormulaEdit -> FormulaEditScreen(nav, lang, page.code)
            Page.Sim -> SimScreen(nav, lang, 0)
            is Page.SimDetail -> SimDetailScreen(nav, lang, page.id, page.name)
            Page.Member -> MemberScreen(nav, lang, Api.APP_BUILD)
            Page.Points -> PointsScreen(nav, lang)
            Page.Subscriptions -> SubscriptionsScreen(nav, lang)
            Page.Orders -> OrdersScreen(nav, lang)
            Page.Login -> LoginScreen(nav, lang)
            Page.Recharge -> RechargeScreen(nav, lang)
            Page.Redeem -> RedeemScreen(nav, lang)
            Page.Profile -> ProfileScreen(nav, lang)
            Page.Password -> PasswordScreen(nav, lang)
            Page.Search -> SearchScreen(nav, lang)
            Page.Favorites -> FavoritesScreen(nav, lang)
            Page.NewsList -> NewsListScreen(nav, lang)
            is Page.Wip -> WipBox(lang, page.key)
        }
    }
}

/** An announcement's page id from the feed's id. */
fun announcementId(key: String): String = "ann:$key"

/**
 * The top bar's sheet: search, a new formula, and the latest announcements of the watchlist.
 * Tapping outside closes it.
 */
@Composable
fun GlobalAddSheet(lang: String, onDismiss: () -> Unit, onNew: (Page) -> Unit, onAnn: (String) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The list starts empty so the sheet opens at once; the announcements section appears only
    // after the fetch returns entries.
    var anns by remember { mutableStateOf(listOf<org.json.JSONObject>()) }
    // The fetch is skipped when logged out, leaving anns empty and the section hidden; it runs
    // again if lang changes.
    LaunchedEffect(lang) { if (Api.loggedIn) anns = withContext(Dispatchers.IO) { fetchWatchFeed(lang) } }
    // The scrim covers the whole screen at 40% alpha, and a tap on it dismisses the sheet.
    Box(Modifier.fillMaxSize().background(cs.scrim.copy(alpha = 0.4f)).clickable { onDismiss() }, contentAlignment = Alignment.BottomCenter) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)).background(cs.surface).clickable(enabled = false) {}.padding(vertical = 10.dp)) {
            // There are two fixed entries, search and a new formula (FormulaEdit with an empty
            // code); AppScaffold's onNew closes the sheet and then pushes.
            listOf("search" to Page.Search, "feNew" to Page.FormulaEdit("")).forEach { (key, page) ->
                Text(L.get(key, lang), color = cs.onSurface, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { onNew(page) }.padding(horizontal = 20.dp, vertical = 14.dp))
            }
            if (anns.isNotEmpty()) {
                SectionTitle(L.get("watchAnn", lang))
                // At most five titles are shown. onAnn gets the raw id, which AppScaffold wraps
                // with announcementId, so id 123 becomes the page id ann:123.
                anns.take(5).forEach { a ->
                    Text(a.optString("title"), color = cs.onSurface, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth().clickable { onAnn(a.optString("id")) }.padding(horizontal = 20.dp, vertical = 10.dp))
                }
            }
        }
    }
}
