/*
 * Renders each membership plan in plansState as a block with its name, a badge when it matches
 * currentTier, whole-yuan monthly and yearly prices, up to four features, and monthly/yearly
 * purchase buttons. Each button passes the plan's tier, a period of "month" or "year", the
 * matching price and the display name to purchase. All buttons share busyState and are disabled
 * while it is true. pendingState is handed through unchanged.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 会员 plan 列表内容 (price_month / price_year / features / name 字段),
 * 每个 plan 显示价格与特性, 并提供月付 / 年付购买按钮.
 */
@Composable
internal fun ColumnScope.PlanListContent(
    plansState: MutableState<List<JSONObject>>,
    currentTier: String?,
    colors: ColorScheme,
    lang: String,
    manualPay: Boolean,
    nav: Nav,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    pendingState: MutableState<PayOrder?>
) {
    // Reading the state's value during composition makes the list recompose whenever a new plan
    // list is assigned.
    val plans = plansState.value

    // A divider goes only between plans, so n plans get n-1 dividers and an empty list draws
    // nothing.
    plans.forEachIndexed { idx, plan ->
        if (idx > 0) ThinDivider()
        val tier = plan.optString("tier")
        // optDouble yields NaN for a missing or non-numeric price, and NaN > 0 is false, so such a
        // price hides its buttons and yearly line.
        val pm = plan.optDouble("price_month")
        val py = plan.optDouble("price_year")
        // Only the plan tier is lowercased, so currentTier must already be lowercase to match, and
        // a null currentTier never matches.
        val isCurrent = tier.lowercase() == currentTier
        // Falls back to the tier when the name is missing or empty.
        val displayName = plan.optString("name").ifEmpty { tier }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    displayName,
                    color = if (isCurrent) colors.primary else colors.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                if (isCurrent) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        L.get("currentTier", lang),
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(colors.primary.copy(alpha = 0.16f))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        color = colors.primary,
                        fontSize = 10.sp
                    )
                }
                // The weighted spacer takes the leftover width, pushing the price column to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    // %.0f rounds to a whole number, so a price of 29.9 shows as "¥30".
                    Text(
                        "¥%.0f".format(pm) + L.get("perMonth", lang),
                        color = colors.onSurface,
                        fontSize = 13.sp
                    )
                    // A yearly price of zero or less is not shown.
                    if (py > 0) {
                        Text(
                            "¥%.0f".format(py) + L.get("perYear", lang),
                            color = colors.onSurfaceVariant,
                            fontSize = 11.sp
                        )
                    }
                }
            }
            val features = plan.optJSONArray("features")
            if (features != null && features.length() > 0) {
                Spacer(Modifier.height(6.dp))
                // Shows at most the first four features. For example, six features display only
                // the first four, joined by " · ".
                Text(
                    (0 until minOf(4, features.length())).joinToString(" · ") { features.optString(it) },
                    color = colors.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            // Buttons appear only when there is a monthly price, so a plan priced only yearly gets
            // no purchase buttons at all.
            if (pm > 0) {
                Spacer(Modifier.height(10.dp))
                // Each button has weight 1f, so two buttons split the row evenly and a lone
                // monthly button fills it.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // 月付按钮
                    Button(
                        onClick = { purchase(manualPay, nav, scope, busyState, pendingState, lang, tier, "month", pm, displayName) },
                        modifier = Modifier.weight(1f),
                        enabled = !busyState.value,
                        content = { MonthlyButtonContent(pm, lang) }
                    )
                    // The yearly button is added only when a positive yearly price exists.
                    if (py > 0) {
                        Spacer(Modifier.width(8.dp))
                        Button(
                            onClick = { purchase(manualPay, nav, scope, busyState, pendingState, lang, tier, "year", py, displayName) },
                            modifier = Modifier.weight(1f),
                            enabled = !busyState.value,
                            content = { YearlyButtonContent(py, lang) }
                        )
                    }
                }
            }
        }
    }

}

/** Buys a plan: with manual pay on, opens the manual dialog; else checks out and hands the order to PayHost. */
internal fun purchase(manualPay: Boolean, nav: Nav, scope: CoroutineScope, busy: MutableState<Boolean>, pending: MutableState<PayOrder?>,
    lang: String, tier: String, cycle: String, amount: Double, planName: String) {
    if (manualPay) { nav.manualPay(); return }
    scope.launch {
        busy.value = true
        val r = withContext(Dispatchers.IO) { membershipCheckoutRequest(tier, cycle) }
        busy.value = false
        val j = r.json
        if (r.ok && j?.optBoolean("ok") == true) pending.value = payOrderOf(j, planName, "¥" + "%.2f".format(amount))
        else nav.toast(j?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) })
    }
}

@Composable private fun RowScope.MonthlyButtonContent(price: Double, lang: String) = Text("¥%.0f".format(price) + L.get("perMonth", lang))
@Composable private fun RowScope.YearlyButtonContent(price: Double, lang: String) = Text("¥%.0f".format(price) + L.get("perYear", lang))
