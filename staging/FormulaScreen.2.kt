/*
 * Renders formula-screen sections from JSON: a row of four S1–S4 percentage cells, a chain block
 * for the A1, B and C sub-objects, and a history-hits table over day windows. Missing keys fall
 * back to a dash or zero. HistS1S4Row hands each value to StatCell, which picks the text and the
 * up or down colour. The history block keeps one remembered flag that switches between eight fixed
 * windows and all ninety days.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun HistS1S4Row(stats: JSONObject, colors: StockColors) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // S1 and S3 use the threshold rule, where 50 or more is up. S2 and S4 use the sign rule.
        // Equal weights give the four cells the same width.
        StatCell("S1", stats.numOf("s1"), thresh = true, colors = colors, modifier = Modifier.weight(1f))
        StatCell("S2", stats.numOf("s2"), thresh = false, colors = colors, modifier = Modifier.weight(1f))
        StatCell("S3", stats.numOf("s3"), thresh = true, colors = colors, modifier = Modifier.weight(1f))
        StatCell("S4", stats.numOf("s4"), thresh = false, colors = colors, modifier = Modifier.weight(1f))
    }
}

/**
 * A null value shows a dash in the neutral colour, so the 0.0 default below only feeds isUp and
 * never reaches the screen.
 */
@Composable
private fun StatCell(
    label: String, n: Double?, thresh: Boolean, colors: StockColors, modifier: Modifier = Modifier,
) {
    val mc = MaterialTheme.colorScheme
    val v = n ?: 0.0
    // With thresh, 50.0 is up and 49.9 is down. Without it, exactly 0.0 is down because the test
    // is strict.
    val isUp = if (thresh) v >= 50.0 else v > 0.0
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(mc.surfaceVariant.copy(alpha = 0.25f))
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = mc.onSurfaceVariant, fontSize = 9.5.sp)
        // A non-threshold 2.34 becomes "+2.3%", and -1.5 becomes "-1.5%" from the format's own
        // sign. A threshold 62.0 becomes "62.0%".
        val text = when {
            n == null -> "—"
            !thresh && n > 0 -> "+${"%.1f".format(n)}%"   // non-threshold values are shown signed
            else -> "${"%.1f".format(n)}%"
        }
        Text(
            text,
            color = when { n == null -> mc.onSurfaceVariant; isUp -> colors.up; else -> colors.down },
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun ChainBlock(chain: JSONObject, lang: String, colors: StockColors) {
    val mc = MaterialTheme.colorScheme
    SectionTitle(L.get("chainTitle", lang)) {
        // Each entry's first element is the key and short label. Only keys whose sub-object exists
        // are added, so the brackets can enclose nothing.
        val links = buildList {
            if (chain.optJSONObject("a1") != null) add("a1" to "A1 序列" to null)
            if (chain.optJSONObject("b") != null) add("b" to "B 平台" to null)
            if (chain.optJSONObject("c") != null) add("c" to "C 逆锋" to null)
        }
        Text("${chain.numOf("active") ?: 0} / ${chain.numOf("total") ?: 0}", color = mc.onSurfaceVariant, fontSize = 11.sp)
        Spacer(Modifier.width(8.dp))
        Text("[ ", color = mc.onSurfaceVariant, fontSize = 11.sp)
        for (i in links.indices) {
            if (i > 0) Text("  ", color = mc.onSurfaceVariant, fontSize = 11.sp)
            val (key, short) = links[i].first
            val ok = chain.optJSONObject(key) != null
            Text(short, color = if (ok) mc.primary else mc.onSurfaceVariant, fontSize = 11.sp)
        }
        Text(" ]", color = mc.onSurfaceVariant, fontSize = 11.sp)
    }
    CardBox {
        // Sections appear in the fixed order A1, B, C, each only when its sub-object exists. The
        // separator follows A1 and B but not C.
        val av = chain.optJSONObject("a1"); val bv = chain.optJSONObject("b"); val cv = chain.optJSONObject("c")
        if (av != null) {
            SubHeader("A1 序列（2:1×3 链）")
            // The fallback covers a missing key, and ifEmpty covers a key that holds an empty
            // string, so both show a dash.
            KV("起点日", av.optString("起点日", "—").ifEmpty { "—" })
            KV("2倍日", av.optString("2倍日", "—").ifEmpty { "—" })
            KV("3倍日", av.optString("3倍日", "—").ifEmpty { "—" })
            KV("链时长", "${av.optInt("链时长", 0)}日")  // optInt 缺失→0
            ChainSep(mc)
        }
        if (bv != null) {
            SubHeader("B 平台（15日稳意）")
            // 锯尖 = is15最大回撤 > 3%
            KV("耐压稳意", if (bv.optBoolean("is15耐压稳意", false)) L.get("palatBearish", lang) else L.get("palatNeutral", lang))
            KV("最大浮动", "${bv.optDouble("is15最大浮动", 0.0).pct()}%")
            KV("最大回撤", "${bv.optDouble("is15最大回撤", 0.0).pct()}%")
            // A missing available array becomes an empty one, so S15 and the sawtooth check show
            // their dash values instead of failing.
            val avail = bv.optJSONArray("available") ?: org.json.JSONArray()
            KV("S15", if ("S15" in avail.strings()) "✓" else "—")
            // The sawtooth is judged only when the drawdown key is listed as available. A drawdown
            // of 4.2 gives 有, while exactly 3.0 gives 无 because the comparison is strict.
            val sawDisp = if ("is15最大回撤" in avail.strings()) {
                if (bv.optDouble("is15最大回撤", 0.0) > 3.0) "有" else "无"
            } else "—"
            KV("锯尖", sawDisp); ChainSep(mc)
        }
        if (cv != null) {
            SubHeader("C 逆锋（25日稳意）")
            KV("反向耐压稳意", if (cv.optBoolean("is25反向耐压稳意", false)) L.get("palatReverse", lang) else L.get("palatNormal", lang))
            KV("最大浮动", "${cv.optDouble("is25最大浮动", 0.0).pct()}%")
            KV("最大回撤", "${cv.optDouble("is25最大回撤", 0.0).pct()}%")
            // opt returns the raw value, so only a real Boolean maps to a word. A missing key or
            // any other type, including the string "true", shows a dash.
            KV("直插", when (cv.opt("直插")) { true -> "在"; false -> "无"; else -> "—" })
        }
    }
}

@Composable
private fun HistoryHitsBlock(
    nav: Nav, lang: String, stockCode: String, market: String,
    list: List<JSONObject>, record: JSONObject, formula: String, colors: StockColors,
) {
    // The return comes before remember, so an empty list creates no expanded state and draws
    // neither the title nor the table.
    if (list.isEmpty()) return
    val mc = MaterialTheme.colorScheme
    var expanded by remember { mutableStateOf(false) }
    // expanded: every day from 1 to 90, otherwise a fixed set of windows
    val windows = if (expanded) (1..90).toList() else listOf(1, 3, 5, 10, 20, 30, 60, 90)

    // The count in the title comes from list, while the table is drawn from record.
    SectionTitle(L.get("fHitTitle", lang) + " · ${list.size} " + L.get("histRecords", lang)) {
        Text("↗", color = mc.onSurfaceVariant, fontSize = 12.sp,
            modifier = Modifier.clickable {
                // The arrow opens hist-view with the market and the stock code passed under the
                // key c.
                nav.goto("hist-view", "market" to market, "c" to stockCode)
            })
    }
    CardBox {
        Text("展开", color = mc.primary, fontSize = 11.sp,
            modifier = Modifier.clickable { expanded = !expanded })
        DetailCrossSectionTable(
            record = record,
            tableId = "hit-record-table",
            lang = lang,
            windows = windows,
            labelColumnWidth = 40.dp,
            cellWidth = 62.dp,
        )
    }
}
