/*
 * Renders the stock library's tabbed list screen: a row of top-level pills, an optional second row
 * for the opened section, then the items of the chosen scheme. Three remembered values (scheme,
 * subMode, portfolio) drive everything: pill clicks change them, a LaunchedEffect keyed on them
 * asks the view model to reload, and the list reads whichever view-model flow matches the current
 * scheme. Each item is drawn by MarketRow, whose click passes the item's "topic" to onOpen.
 * MarketRow reads its fields from a JSONObject with opt* accessors, so missing keys fall back to
 * defaults rather than throwing.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/* ════════════════ 公用模型 ════════════════ */
private enum class Scheme(val key: String, val i18n: String) {
    /**
     * key is compared as a string in the top-row state logic, and i18n is the label key used for
     * the second-row scheme pills.
     */
    Market("market", "schemeMarket"),
    Favorite("favorite", "schemeFavorite"),
    Owned("owned", "schemeOwned"),
    Imported("imported", "schemeImported")
}

private enum class SectionId { Scheme, Indicator, Portfolio }

/**
 * Status and Assets choose between the "pending" and "closed" public-list reloads, but only while
 * scheme is Owned; under other schemes the effect ignores subMode.
 */
private enum class SubMode { None, Status, Assets }

private data class Picked(val scheme: Scheme, val sub: SubMode, val box: String?)

/**
 * scheme is non-null only for the Scheme section, and the click handler dereferences it with !!
 * for that section alone.
 */
private data class TopItem(val id: SectionId, val icon: ImageVector,
                           val key: String, val scheme: Scheme?)

/**
 * 方案/指标/持仓 列表 + 点击。选择栏分层：
 *   一级 [📊方案] [🔧指标] [💰持仓]（强调色 pill）
 *   二级（仅在某一级展开时出现）下拉可选：
 *     方案 → 公用库 / 我的收藏* / 我的发布** / 导入(文件)
 *     持仓 → 待持仓* / 已平仓**
 */
@Composable
@Suppress("LongMethod")
private fun SchemeTab(vm: StockVm, colors: StockColors, lang: String, onOpen: (String) -> Unit) {
    val accounts by vm.accounts.collectAsState()
    val openId by vm.openAccountId.collectAsState()
    val userListIds by vm.userListItemIds.collectAsState()
    /**
     * These three values are the whole selection state and are also the LaunchedEffect keys, so
     * every write that changes one of them triggers a reload.
     */
    var scheme by remember { mutableStateOf(Scheme.Market) }
    var subMode by remember { mutableStateOf(SubMode.None) }
    var portfolio by remember { mutableStateOf("pending") }
    /**
     * Re-runs on any change of scheme, subMode or portfolio; userListIds is read but is not a key,
     * so a change to it alone does not reload.
     */
    LaunchedEffect(scheme, subMode, portfolio) {
        when (scheme) {
            Scheme.Market -> vm.reloadMarket()
            Scheme.Favorite -> vm.reloadFavorites()
            // With no sub mode, Owned loads the user's own items; Status and Assets load public
            // lists filtered by "pending" or "closed".
            Scheme.Owned -> when (subMode) {
                SubMode.Status -> vm.reloadPublicLists("pending", userListIds)
                SubMode.Assets -> vm.reloadPublicLists("closed", userListIds)
                else -> vm.reloadMine()
            }
            Scheme.Imported -> vm.reloadFileImported()
        }
    }
    AccountSwitcher(vm, accounts, openId)
    /**
     * The top-level section whose second row is expanded, or null when none is open.
     */
    var picked by remember { mutableStateOf<TopItem?>(null) }
    val topItems = listOf(
        TopItem(SectionId.Scheme, Icons.Filled.BarChart, "schemeMarket", Scheme.Market),
        TopItem(SectionId.Indicator, Icons.Filled.Build, "indicators", null),
        TopItem(SectionId.Portfolio, Icons.Filled.AccountBalanceWallet, "portfolio", null))
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            for (ti in topItems) {
                // aid is a String for Scheme and Portfolio and a Boolean for Indicator; only the
                // string cases feed the flag below.
                val aid = when (ti.id) { SectionId.Scheme -> scheme.key; SectionId.Indicator -> subMode == SubMode.None; SectionId.Portfolio -> portfolio }
                // The third argument is true for Scheme when the scheme is Owned or Imported, true
                // for Portfolio when portfolio is "closed", and null for Indicator.
                Pill(i18nRef(ti.key, lang), ti.icon,
                    when (ti.id) { SectionId.Scheme -> aid == "owned" || aid == "imported"; SectionId.Portfolio -> aid == "closed"; else -> null },
                    bold = true, active = picked?.id == ti.id
                ) {
                    // Tapping the open section collapses it; the assignments below still run, so
                    // collapsing also resets the selection.
                    picked = if (picked?.id == ti.id) null else ti
                    // The Scheme pill always jumps back to Market (its TopItem scheme) and clears
                    // subMode.
                    if (ti.id == SectionId.Scheme) { scheme = ti.scheme!!; subMode = SubMode.None }
                    // Indicator selects Owned with no sub mode, which makes the effect call
                    // reloadMine.
                    if (ti.id == SectionId.Indicator) { scheme = Scheme.Owned; subMode = SubMode.None }
                    // Portfolio changes only subMode; the portfolio value and scheme are left as
                    // they were.
                    if (ti.id == SectionId.Portfolio) subMode = SubMode.Assets
                }
            }
        }
        val sec = picked
        if (sec != null) {
            if (sec.id == SectionId.Indicator) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Switches scheme without touching subMode, so a previous Status or Assets
                    // choice stays in effect.
                    Pill(i18nRef("indMine", lang), Icons.Filled.Person, bold = true, active = scheme == Scheme.Owned) { scheme = Scheme.Owned }
                    Pill(i18nRef("indMarket", lang), Icons.Filled.BarChart, bold = true, active = false) {}
                }
            }
            if (sec.id == SectionId.Scheme) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Every scheme pill resets subMode to None, so Owned picked here always loads
                    // via reloadMine.
                    for (st in listOf(Scheme.Market, Scheme.Favorite, Scheme.Owned, Scheme.Imported))
                        Pill(i18nRef(st.i18n, lang), active = scheme == st) { scheme = st; subMode = SubMode.None }
                }
            }
            if (sec.id == SectionId.Portfolio) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Each portfolio pill sets the filter and its matching sub mode together,
                    // keeping "pending"↔Status and "closed"↔Assets in step.
                    Pill(i18nRef("listStatus", lang), Icons.Filled.Lock, bold = true, active = portfolio == "pending") { portfolio = "pending"; subMode = SubMode.Status }
                    Pill(i18nRef("closedPositions", lang), Icons.Filled.CheckCircle, bold = true, active = portfolio == "closed") { portfolio = "closed"; subMode = SubMode.Assets }
                }
            }
        }
    }
    /**
     * Owned reads vm.mine whatever the sub mode; Market and any other case read vm.market.
     */
    val items = when (scheme) {
        Scheme.Favorite -> vm.favorites.collectAsState().value
        Scheme.Owned -> vm.mine.collectAsState().value
        Scheme.Imported -> vm.fileImported.collectAsState().value
        else -> vm.market.collectAsState().value
    }
    /**
     * An empty Imported list shows the import hint instead of the generic "no items" text.
     */
    if (items.isEmpty()) {
        val msg = if (scheme == Scheme.Imported) L.get("importHint", lang)
                  else L.get("noItems", lang)
        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
            Text(msg, color = colors.textDim )
        }
        // Returns before the LazyColumn, so the empty message replaces the list entirely.
        return
    }
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
               verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each row gets a fresh empty JSONObject as extra.
        items(items) { MarketRow(it, JSONObject(), lang, colors) {
            // optString yields "" for a missing topic, so items without one are not clickable in
            // effect.
            val t = it.optString("topic")
            if (t.isNotEmpty()) onOpen(t)
        } }
    }
}

/**
 * Draws one list card: a meta/access header, name and optional description, five counter chips,
 * and, when hist_s1 is present, four history chips.
 */
@Composable
private fun MarketRow(item: JSONObject, extra: JSONObject, lang: String, colors: StockColors, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val name = i18nOf(item, "name_json", lang)
    val desc = i18nOf(item, "desc_json", lang)
    // Any source other than "platform", including a missing one, is labelled as by the author.
    val source = if (item.optString("source") == "platform") L.get("official", lang)
                 else L.get("byAuthor", lang)
    // pinned wins over featured; an item with both shows only the pinned tag.
    val meta = source + when {
        item.optInt("pinned") == 1 -> " · 📌 " + L.get("pinned", lang)
        item.optInt("featured") == 1 -> " · ★ " + L.get("featured", lang)
        else -> ""
    }
    val pts = item.optInt("license_points", 0)
    val memberOnly = item.optBoolean("member_only")
    // Member-only takes precedence over points: it shows the lock plus access_badge, or
    // memberOnlyTitle if the badge is empty; otherwise e.g. license_points 30 gives "30 " +
    // pointsUnit, and 0 gives the free tag.
    val access = if (memberOnly) "🔒 " + item.optString("access_badge").ifEmpty { L.get("memberOnlyTitle", lang) }
                 else if (pts > 0) "$pts " + L.get("pointsUnit", lang) else L.get("freeTag", lang)
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(meta, color = cs.onSurfaceVariant, fontSize = 11.sp, maxLines = 1 )
            // The weighted spacer pushes the access text to the right edge of the header row.
            Spacer(Modifier.weight(1f))
            // Paid or member-only items use the primary color; free ones stay dim.
            Text(access, color = if (pts > 0 || memberOnly) cs.primary else cs.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(4.dp))
        Text(name, color = cs.onSurface, fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // Skipped entirely when empty, so items without a description keep a compact card.
        if (desc.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            Text(desc, color = cs.onSurfaceVariant, fontSize = 11.5.sp, overflow = TextOverflow.Ellipsis, maxLines = 2 )
        }
        Spacer(Modifier.height(8.dp))
        // 数据统计：均分行铺满、文字水平/垂直居中
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // Missing counters default to 0, so all five chips always appear.
            val stats = listOf(
                "⚙️" to item.optInt("use_count", 0), "👥" to item.optInt("subscriber_count", 0),
                "📈" to item.optInt("track_days", 0), "👁" to item.optInt("views", 0),
                "👍" to item.optInt("likes", 0)
            )
            for ((icon, v) in stats) {
                // weight(1f) gives every chip the same width across the row.
                Row(Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(cs.surfaceVariant.copy(alpha = 0.35f)).padding(horizontal = 0.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(icon, fontSize = 10.sp )
                    Spacer(Modifier.width(3.dp))
                    // Values of 10000 or more are scaled by 10000 with one decimal and a "w"
                    // suffix: 12345 → "1.2w", while 9999 stays "9999".
                    val s = if (v >= 10000) "%.1fw".format(v / 10000.0) else v.toString()
                    Text(s, color = cs.onSurfaceVariant, fontSize = 11.sp )
                }
            }
        }
        // The whole history row depends on S1 alone; S2–S4 may still be null and then show a dash.
        val h1 = numOf(item, "hist_s1")
        if (h1 != null) {
            Spacer(Modifier.height(6.dp))
            // 历史成效四段（均分行铺满、文字水平/垂直居中）
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // S1 and S3 count as good at 50 or above, S2 and S4 when above 0; a null S2–S4 is
                // treated as 0 for this test.
                val seg = listOf(
                    Triple("S1", h1, h1 >= 50),
                    Triple("S2", numOf(item, "hist_s2"), (numOf(item, "hist_s2") ?: 0.0) > 0),
                    Triple("S3", numOf(item, "hist_s3"), (numOf(item, "hist_s3") ?: 0.0) >= 50),
                    Triple("S4", numOf(item, "hist_s4"), (numOf(item, "hist_s4") ?: 0.0) > 0)
                )
                for ((label, v, good) in seg) {
                    Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(cs.surfaceVariant.copy(alpha = 0.22f)).padding(horizontal = 0.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(label, color = cs.onSurfaceVariant, fontSize = 9.5.sp )
                        // Values get one decimal and a percent sign, with "+" added only to
                        // positive S2/S4: 12.34 → "+12.3%", while S1 at 12.34 → "12.3%".
                        val v2 = if (v == null) "—" else {
                            val s = if ((label == "S2" || label == "S4") && v > 0) "+" else ""
                            "$s" + "%.1f%%".format(v)
                        }
                        // The null check comes first, so a missing value is always dim regardless
                        // of good; otherwise good uses colors.up and the rest colors.down.
                        Text(v2, color = if (v == null) cs.onSurfaceVariant else if (good) colors.up else colors.down,
                            fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold )
                    }
                }
            }
        }
    }
}
