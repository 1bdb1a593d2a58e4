/*
 * Provides small types, extensions and composables that route their work through the app's
 * existing Nav, Api, L and theme helpers. Each navigation extension comes down to a single push,
 * pop or goTab call and keeps only the arguments a Page takes. The preference helpers read and
 * write string keys in Api.prefs, and several getters reread Api.lang on each access, so they
 * follow a language change. StockVm keeps its lists in MutableStateFlows that start empty and
 * change only when a reload method runs, so callers must reload before the flows hold data.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/*
 * Types and helpers that the app's unreached fragments name (GuestMemberBoard and
 * SignalsScreen in DetailScreens.kt, OrdersCardContent, the other AnnScreen, quoteLabel and
 * quoteColor, MemberScreen.kt's MemberScreen, Lists.kt's SchemeTab). No page or tab shows those
 * fragments; these give them only the members they call, doing what this app already does.
 */

// —— DetailScreens.kt: GuestMemberBoard, SignalsScreen ——
data class Spot(val code: String, val name: String, val market: String, val price: Double, val pct: Double, val pctText: String)

/** Market board spots by region; the app fetches none. */
object Tip { val spots: Map<String, List<Spot>> = emptyMap() }

/**
 * signalsRaw is a getter, so each read calls sigData again with the current Api.lang rather than
 * caching one result, and it can yield null.
 */
object S {
    /** This app has no demo account, so a demo sign-in always fails. */
    fun loginDemo(): Boolean = false
    /** Today's signal blocks, as the home tab loads them. */
    val signalsRaw: JSONObject? get() = sigData(Api.lang).json
}

/**
 * tab passes ordinal to goTab, so declaration order is the tab index (Home 0 through Account 4);
 * reordering entries changes which tab opens.
 */
enum class MainTab { Home, Quotes, Market, Watch, Account }

/**
 * Only market, code and name reach Page.Stock, in that order; price and pct are accepted and
 * dropped.
 */
fun Nav.detail(code: String, name: String, market: String, price: Double, pct: Double) = push(Page.Stock(market, code, name))
fun Nav.tab(t: MainTab) = goTab(t.ordinal)
/**
 * Hands back Nav's pop value as it is, so calling back() does exactly what pop does.
 */
val Nav.back: () -> Unit get() = pop
/**
 * Each read builds a new lambda that pushes Page.Login when it is invoked; reading the property
 * pushes nothing.
 */
val Nav.preRegister: () -> Unit get() = { push(Page.Login) }
/**
 * url and provider are ignored, so MemberScreen's login button opens Page.Login whatever base URL
 * or provider it passes.
 */
fun Nav.onLogin(url: String, provider: ApiProvider) = push(Page.Login)
/**
 * Any route string becomes a Page.Wip placeholder page.
 */
fun Nav.to(route: String) = push(Page.Wip(route))

/**
 * getString is typed nullable on Android, so the elvis turns that into "" as well; a missing key
 * also reads as "".
 */
fun getPrefStr(key: String): String = Api.prefs.getString(key, "") ?: ""
/**
 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
 * getPrefStr right after sees the new value.
 */
fun setPrefStr(key: String, v: String) = Api.prefs.edit().putString(key, v).apply()

/**
 * The colour comes from pctColor with the current LocalStockColors, so the result follows the
 * active stock colour scheme.
 */
@Composable fun colorBySign(v: Double?): Color = pctColor(v, LocalStockColors.current)

@Composable
fun KvView(label: String, wrapContent: Boolean, content: @Composable () -> Unit) {
    // wrapContent true sizes the column to its content; false stretches it to full width, where
    // End alignment pushes label and content to the right edge.
    Column(if (wrapContent) Modifier else Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp); content()
    }
}

@Composable
fun StockList(items: List<Spot>, lang: String, onClick: (Spot) -> Unit, trailing: @Composable (Spot) -> Unit) {
    // Uses forEach rather than a lazy list, so every Spot is composed at once; keep this for short
    // lists.
    items.forEach { s ->
        Row(Modifier.fillMaxWidth().clickable { onClick(s) }.padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The name takes the remaining width through weight(1f), leaving trailing only the
            // space it measures.
            Text(s.name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp); trailing(s)
        }
    }
}

@Composable
fun NativeBtn(text: String, radius: Dp, busy: Boolean, tint: Color, modifier: Modifier, onClick: () -> Unit) {
    // enabled = !busy blocks repeat taps while busy, and the spinner replaces the label until busy
    // clears.
    Button(onClick, modifier, enabled = !busy, shape = RoundedCornerShape(radius), colors = ButtonDefaults.buttonColors(containerColor = tint)) {
        if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text(text)
    }
}

/**
 * Renders WipBox under the "sigTab" key; nav, win, mode, appVer, analytics and onMode are not
 * passed on.
 */
@Composable
fun SignalsPanel(nav: Nav, win: Int, mode: String, lang: String, appVer: Int, analytics: Boolean, modifier: Modifier, onMode: (String) -> Unit) =
    WipBox(lang, "sigTab", modifier)

// —— OrdersCardContent ——
val Mint = Color(0xFF2FD87A)
val MintLt = Color(0x332FD87A)
val Stroke = Color(0x24FFFFFF)

/**
 * Only status 0 maps to payWaiting; any other value, negative ones included, shows payDone.
 */
object Format { fun status(status: Int, lang: String): String = L.get(if (status == 0) "payWaiting" else "payDone", lang) }

/**
 * The match is exact and case-sensitive, so only "cn" and "tw" count; "CN" or "zh" return false.
 */
object Locale { fun isZh(lang: String): Boolean = lang == "cn" || lang == "tw" }

/**
 * These helpers use org.json opt* reads, so a missing or wrongly typed key gives "" or 0 instead
 * of throwing.
 */
fun JSONObject.stockTitle(): String = optString("title")
fun JSONObject.orderid(): String = optString("order_no")
fun JSONObject.s(key: String): String = optString(key)
fun JSONObject.i(key: String): Int = optInt(key)
/**
 * The value is treated as hundredths, e.g. 1999 becomes "¥19.99"; a missing key falls back to 0.0
 * and shows "¥0.00".
 */
fun JSONObject.money(key: String): String = "¥%.2f".format(optDouble(key, 0.0) / 100)

@Composable
fun ZList(title: String, rows: List<Pair<String, String>>, tail: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
        // Each pair becomes a row with the key stretched on the left and the value after it; tail
        // is drawn once below all rows.
        rows.forEach { (k, v) -> Row { Text(k, Modifier.weight(1f), fontSize = 12.sp); Text(v, fontSize = 12.sp) } }
        tail()
    }
}

/**
 * clip comes before background so the fill gets rounded corners, and clickable before padding so
 * the padded area also takes taps.
 */
@Composable
fun BtnSmall(text: String, bg: Color, fg: Color, onClick: () -> Unit) =
    Text(text, color = fg, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(bg).clickable(onClick = onClick).padding(10.dp, 4.dp))

// —— the other AnnScreen ——
/** A stock's announcements, as StockScreen loads them. */
object Company {
    // Returns code unchanged; s is not read.
    fun field(code: String, s: String): String = code
    // apiKey is not read, and field goes into the query by its toString, so field("600000", x)
    // yields ?code=600000.
    fun offset(apiKey: String, field: Any, lang: String): Api.Res = Api.get("/api/announcements?code=$field&lang=$lang")
}

/**
 * Returns its argument unchanged, null included.
 */
object ServerValues { fun mpsdk(v: String?): Any? = v }

@Composable
fun Screen(title: String, lang: String, code: String?, showBack: Boolean, onSearch: (() -> Unit)?, content: @Composable () -> Unit) {
    // The header is plain bold text; no back arrow or search action is drawn, whatever showBack
    // and onSearch hold.
    Column(Modifier.fillMaxSize()) { Text(title, Modifier.padding(16.dp, 8.dp), fontWeight = FontWeight.Bold); content() }
}

// —— quoteLabel, quoteColor ——
fun sign(o: JSONObject): Int = o.optInt("sign")
fun fmt(v: Double): String = fmtNum(v)
val Quote_Up = Color(0xFFFF5A5F)
/**
 * Quote_Down holds the same value as Mint.
 */
val Quote_Down = Color(0xFF2FD87A)
val Quote_Flat = Color(0xFF8A90A0)

// —— MemberScreen.kt: MemberScreen ——
enum class ApiProvider { PIXEL }

/** The signed-in account: logging out clears the token. */
class Account { fun logout() { Api.token = null } }

/**
 * The default is read when a Galaxy is constructed, so later changes to Api.BASE don't reach
 * existing instances.
 */
class Galaxy(val baseUrl: String = Api.BASE)

/**
 * A getter, so each read looks up brandName for the current Api.lang.
 */
object BrandConfig { val serviceName: String get() = L.get("brandName", Api.lang) }

/** The Ink skin's colours. */
object C {
    /**
     * Fixed colours that don't follow MaterialTheme, so screens using C look the same in light and
     * dark themes.
     */
    val bg = Color(0xFF0D0F15); val accent = Color(0xFFC8A96A); val border = Color(0x24FFFFFF)
    val text = Color(0xFFF2F3F5); val card = Color(0xFF14171F)
}

@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The padding sits after clickable, so the whole padded box around the arrow takes the
        // back tap.
        Text("‹", fontSize = 26.sp, modifier = Modifier.clickable(onClick = onBack).padding(horizontal = 10.dp))
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun Centered(text: String, content: @Composable () -> Unit) {
    // The text is always drawn first, with content below it, both centred horizontally.
    Column(Modifier.fillMaxWidth().padding(28.dp), Arrangement.Center, Alignment.CenterHorizontally) { Text(text); content() }
}

/**
 * The sheet always uses Api.lang, not the caller's language, and PayHost gets an empty lambda as
 * its third argument.
 */
@Composable fun PaySheet(order: PayOrder, onPaid: () -> Unit) = PayHost(Api.lang, order, {}, onPaid)

// —— Lists.kt: SchemeTab ——
/** The lists SchemeTab shows, loaded from the endpoints the Market tab and the Mine lists use. */
class StockVm {
    val accounts = MutableStateFlow<List<String>>(emptyList())
    val openAccountId = MutableStateFlow<String?>(null)
    val userListItemIds = MutableStateFlow<List<String>>(emptyList())
    val favorites = MutableStateFlow<List<JSONObject>>(emptyList())
    val mine = MutableStateFlow<List<JSONObject>>(emptyList())
    val fileImported = MutableStateFlow<List<JSONObject>>(emptyList())
    val market = MutableStateFlow<List<JSONObject>>(emptyList())
    // market is replaced wholesale with the items of the "all" list, so a concurrent reload that
    // finishes last wins.
    suspend fun reloadMarket() { market.value = fetchMarket(Api.lang, "all").json.items() }
    // favoritesRes can return null, and the safe call then passes null on to items, which decides
    // what an empty result is.
    fun reloadFavorites() { favorites.value = favoritesRes(Api.lang)?.json.items("favorites") }
    fun reloadMine() { mine.value = myFormulasRes(Api.lang)?.json.items("likes") }
    // Writes into mine, so this replaces whatever reloadMine stored, and the reverse also holds.
    suspend fun reloadPublicLists(filter: String, ids: List<String>) { mine.value = fetchMarket(Api.lang, filter).json.items() }
    // Always sets fileImported back to an empty list.
    fun reloadFileImported() { fileImported.value = emptyList() }
}

@Composable
fun AccountSwitcher(vm: StockVm, accounts: List<String>, openId: String?) {
    // Shown only with two or more accounts. A tap sets openAccountId, but the bold entry follows
    // the openId parameter, so the caller must pass the collected flow value for the highlight to
    // move.
    if (accounts.size > 1) Row(Modifier.padding(10.dp, 3.dp)) { accounts.forEach { Text(it, Modifier.clickable { vm.openAccountId.value = it }.padding(6.dp), fontWeight = if (it == openId) FontWeight.Bold else null) } }
}

@Composable
fun Pill(text: String, icon: ImageVector? = null, flag: Boolean? = null, bold: Boolean = false, active: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // active tints the background with primary at 16% alpha and colours the text primary; inactive
    // uses surface and onSurfaceVariant.
    Row(Modifier.clip(RoundedCornerShape(16.dp)).background(if (active) cs.primary.copy(alpha = 0.16f) else cs.surface).clickable(onClick = onClick).padding(12.dp, 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The icon is tinted primary only when flag is exactly true; null and false both give
        // onSurfaceVariant.
        if (icon != null) Icon(icon, null, Modifier.size(14.dp), tint = if (flag == true) cs.primary else cs.onSurfaceVariant)
        Text(text, color = if (active) cs.primary else cs.onSurfaceVariant, fontSize = 13.sp, fontWeight = if (bold) FontWeight.SemiBold else null)
    }
}

fun i18nRef(key: String, lang: String): String = L.get(key, lang)

// —— FormulaScreen.kt: HistoryHitsBlock, BuyBlock ——
fun Nav.goto(route: String, vararg args: Pair<String, String>) = push(Page.Wip(route))

@Composable
fun DetailCrossSectionTable(record: JSONObject, tableId: String, lang: String, windows: List<Int>, labelColumnWidth: Dp, cellWidth: Dp) {
    val rets = record.optJSONObject("rets")
    // Each window w looks up key "$w" in rets and prints it, e.g. 5 shows "5d" beside fmtPct of
    // rets["5"]; rets is null when the record has no "rets" object.
    windows.forEach { w -> Row(Modifier.padding(16.dp, 3.dp)) { Text("${w}d", Modifier.size(labelColumnWidth, 18.dp), fontSize = 12.sp); Text(fmtPct(numOf(rets, "$w")), fontSize = 12.sp) } }
}

@Composable fun SlabBlock(perf: JSONObject?, lang: String) = PerfRow(L.get("winRate", lang), perf, lang, LocalStockColors.current)
/**
 * Shows the localized avg label followed by myAvg; podStats is not read.
 */
@Composable fun TargetRow(podStats: JSONObject?, myAvg: String, lang: String) = Text("${L.get("avg", lang)} $myAvg", Modifier.padding(16.dp, 4.dp), fontSize = 12.sp)
@Composable fun BuyPointCallout(podStats: JSONObject?, cs: ColorScheme, lang: String, onRemind: () -> Unit) =
    Text(L.get("buy", lang), Modifier.clickable(onClick = onRemind).padding(16.dp), color = cs.primary)
@Composable
fun MyPositionRow(sc: StockColors, lang: String, onNotify: (String) -> Unit, myShares: Boolean, onClearMine: () -> Unit, onEdit: () -> Unit) {
    // The cancel text appears only when myShares is true; tapping the holdings label calls onEdit.
    Row(Modifier.padding(16.dp, 8.dp)) { Text(L.get("holdings", lang), Modifier.weight(1f).clickable(onClick = onEdit)); if (myShares) Text(L.get("cancel", lang), Modifier.clickable(onClick = onClearMine)) }
}
