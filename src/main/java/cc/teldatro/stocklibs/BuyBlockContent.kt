/*
 * Renders a formula's purchase panel as a Compose column, choosing between a loading notice, an
 * owner notice, a sign-in prompt or the full purchase form. The constructor captures all data and
 * callbacks, and Content reads the selected spec's prices from the buy JSON to show spec tabs,
 * price, balance and subscription state. Clicks go back to the caller through onSpec, onPoints,
 * onCash and onLogin. Every field is a val, so the caller must build a new instance to show a
 * different spec or buy payload.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.teldatro.stocklibs.L.get
import org.json.JSONObject

internal class BuyBlockContent(
    private val detail: JSONObject?,
    private val lang: String,
    private val buy: JSONObject?,
    private val spec: String,
    private val scheme: ColorScheme,
    private val onLogin: () -> Unit,
    private val stock: StockColors,
    private val onSpec: (String) -> Unit,
    private val busy: Boolean,
    private val onPoints: () -> Unit,
    private val onCash: () -> Unit,
) {

    @Composable
    fun ColumnScope.Content() {
        // The early returns run in order: a missing detail comes before ownership, and ownership
        // before login state, so an owner never sees the sign-in prompt.
        if (detail == null) { StateBox(get("loading", lang)); return }
        if (detail.optBoolean("is_owner")) { StateBox(get("ownFormula", lang)); return }
        if (!Api.loggedIn) {
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(get("buyLoginHint", lang), color = scheme.onSurfaceVariant, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) {
                    BuyBlockSignInLabel(lang)(this)
                }
            }
            return
        }
        // If buy, its "specs" object or the selected spec key is missing, p is null and every
        // derived number falls back to 0. The panel then reads as free, and the no-price hint
        // further down appears.
        val bi = buy
        val prices = bi?.optJSONObject("specs")
        val p = prices?.optJSONObject(spec)
        val cny = p?.optDouble("total_cny") ?: 0.0
        val pts = p?.optInt("total_points") ?: 0
        val days = p?.optInt("days") ?: 0
        val balance = bi?.optInt("balance") ?: 0
        val subscribed = bi?.optBoolean("subscribed") == true
        val until = bi.strOf("until")
        // free is true only when neither price is positive. For example, cny 0.0 and pts 0 give
        // the free label on the points button.
        val free = cny <= 0.0 && pts <= 0
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row(Modifier.fillMaxWidth()) {
                // Tab keys must match the keys under "specs". A tap only reports the key through
                // onSpec, and the highlight moves only once the caller passes that key back as
                // spec.
                listOf("once" to get("specOnce", lang), "month" to get("specMonth", lang), "year" to get("specYear", lang)).forEach { (key, label) ->
                    val selected = key == spec
                    Box(
                        Modifier.weight(1f).padding(end = 6.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) scheme.primary.copy(alpha = 0.16f) else scheme.surfaceVariant)
                            .clickable { onSpec(key) }
                            .padding(vertical = 9.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = if (selected) scheme.primary else scheme.onSurfaceVariant,
                            fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                val priceText = when {
                    // A cash price wins the headline. With cny 9.9 and pts 100, this shows
                    // "¥9.90", and the points amount moves to the right-hand text.
                    cny > 0 -> "¥" + "%.2f".format(cny)
                    pts > 0 -> "$pts ${get("pointsLabel", lang)}"
                    else -> get("freeLabel", lang)
                }
                Text(priceText, color = scheme.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Points appear here only when both prices are positive, and days only when
                // positive. With neither, the text is empty.
                Text(((if (cny > 0 && pts > 0) "$pts ${get("pointsLabel", lang)} · " else "") + (if (days > 0) "$days ${get("daysLabel", lang)}" else "")),
                    color = scheme.onSurfaceVariant, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text("${get("balanceNow", lang)} $balance ${get("pointsLabel", lang)}", color = scheme.onSurfaceVariant, fontSize = 12.sp)
            if (subscribed) {
                Spacer(Modifier.height(6.dp))
                // until is appended only when it is non-empty.
                Text(get("alreadySub", lang) + (if (until.isNotEmpty()) " · $until" else ""), color = stock.up, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth()) {
                // The button needs the balance to cover pts. When pts is 0 (free or unpriced), any
                // balance passes, for example 0 >= 0.
                Button(onClick = onPoints, modifier = Modifier.weight(1f), enabled = !busy && balance >= pts) {
                    BuyBlockSubscribeLabel(free, lang)(this)
                }
                Spacer(Modifier.width(8.dp))
                // Cash payment is offered only for a positive cny price.
                OutlinedButton(onClick = onCash, modifier = Modifier.weight(1f), enabled = !busy && cny > 0) {
                    BuyBlockCashLabel(lang)(this)
                }
            }
            // This warning appears only for a positive points price above the balance, the same
            // case that disables the points button apart from busy.
            if (pts > 0 && balance < pts) {
                Spacer(Modifier.height(8.dp))
                Text(get("insufficient", lang), color = stock.down, fontSize = 11.sp)
            }
            if (p == null) {
                Spacer(Modifier.height(8.dp))
                Text(get("noPriceYet", lang), color = scheme.onSurfaceVariant, fontSize = 11.sp)
            }
        }
    }
}
