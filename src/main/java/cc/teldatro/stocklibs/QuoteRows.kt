/*
 * Draws one quote row per JSON object, with a thin divider between rows but none before the first.
 * The meta line shows the symbol plus a speed figure, using speed when present, otherwise speed5,
 * otherwise just the symbol. The value column shows volume when sorting by volume and close price
 * otherwise. A margin flag of 1 tags the row "R", and tapping a row pushes its stock page.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun ColumnScope.QuoteRows(
    rows: List<JSONObject>, lang: String, nav: Nav, sort: String,
) {
    rows.forEachIndexed { i, o ->
        if (i > 0) ThinDivider()
        val isVol = sort == "volume"
        val pctVal = o.numOf("pct")
        val speedVal = o.numOf("speed")
        val speed5Val = o.numOf("speed5")
        val symbol = o.optString("symbol")
        val name = o.optString("name")
        val meta = when {
            speedVal != null -> "$symbol · ${L.get("rowSpeed", lang)} ${fmtPct(speedVal)}"
            speed5Val != null -> "$symbol · ${L.get("rowSpeed", lang)} 5′ ${fmtPct(speed5Val)}"
            else -> symbol
        }
        QuoteRow(name, meta,
            if (isVol) fmtBig(o.numOf("volume"), lang) else fmtNum(o.numOf("close")),
            pctVal, lang,
            primaryTag = if (o.optInt("margin") == 1) "R" else null) { nav.push(Page.Stock(o.optString("market"), o.optString("symbol"), o.optString("name"))) }
    }
}
