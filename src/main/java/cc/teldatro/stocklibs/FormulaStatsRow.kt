/*
 * Lays out a formula's statistics as two full-width rows of three equal-weight label/value cells,
 * split by a thin divider, with labels localized through L by lang. Most values come straight from
 * brief; only the charge cell also reads the optional detail JSON held in detailState.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
internal fun ColumnScope.FormulaStatsRows(
    lang: String,
    brief: FormulaBrief,
    colors: StockColors,
    detailState: MutableState<JSONObject?>,
) {
    Row(Modifier.fillMaxWidth()) {
        // A null forwardRet shows a dash and passes a null color; otherwise the percentage text
        // and its color both come from the same value.
        KvCell(
            L.get("forwardRet", lang),
            (brief.forwardRet?.let { v ->
                fmtPct(
                    v
                )
            }) ?: "—",
            Modifier.weight(1f),
            brief.forwardRet?.let { v ->
                pctColor(
                    v,
                    colors
                )
            }
        )
        KvCell(
            L.get("trackDays", lang),
            brief.trackDays.toString(),
            Modifier.weight(1f)
        )
        KvCell(
            L.get("hits", lang),
            brief.hits.toString(),
            Modifier.weight(1f)
        )
    }
    ThinDivider()
    Row(Modifier.fillMaxWidth()) {
        KvCell(
            L.get("useCount", lang),
            brief.useCount.toString(),
            Modifier.weight(1f)
        )
        KvCell(
            L.get("subscribers", lang),
            brief.subscribers.toString(),
            Modifier.weight(1f)
        )
        // Reading detailState here ties the charge cell to the detail load; while it is null, acc
        // is null and brief alone decides the text.
        val detail: JSONObject? = detailState.value
        val acc: JSONObject? = detail?.optJSONObject("access")
        // Member-only formulas show their access title (or required plan); others show the price
        KvCell(
            L.get("charge", lang),
            when {
                // This branch is checked first, so a member-only formula shows its access text
                // even when priceCny or licensePoints are set.
                acc != null && acc.optBoolean("member_only") -> {
                    val accTitle: String =
                        acc.optString("access_title").ifEmpty { acc.optString("required_plan_name") }
                    accTitle
                }

                brief.chargeMode == "free" -> L.get("freeLabel", lang)
                // For example, priceCny 12.5 renders as ¥12.50; price wins over points when both
                // are positive.
                brief.priceCny > 0.0 -> "¥%.2f".format(brief.priceCny)
                brief.licensePoints > 0 -> brief.licensePoints.toString() + " " + L.get(
                    "pointsLabel",
                    lang
                )

                else -> L.get("freeLabel", lang)
            },
            Modifier.weight(1f)
        )
    }
}
