/*
 * Draws one row per order JSON object, with title, status and time on the left and the amount plus
 * an optional pay link on the right. It reads rowsState.value during composition, so assigning a
 * new list to that state redraws the rows. A tap on the pay link either hands off to nav.manualPay
 * when manualPay is set, or stores a PayOrder in pendingState for whoever observes that state to
 * act on. Amounts are stored in hundredths and shown divided by 100.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * rowsState and pendingState are owned by the caller; this class only reads the first and only
 * writes the second.
 */
class OrdersRowsContent(
    private val rowsState: MutableState<List<JSONObject>>,
    private val lang: String,
    private val manualPay: Boolean,
    private val nav: Nav,
    private val pendingState: MutableState<PayOrder?>
) {
    @Composable
    operator fun invoke(cardBox: ColumnScope) {
        val rows = rowsState.value
        rows.forEachIndexed { i, o ->
            if (i > 0) ThinDivider()
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        o.optString("title"),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp
                    )
                    Text(
                        "${o.optString("status_text").ifEmpty { o.optString("status") }} · ${o.optString("time")}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                    // The amount is in hundredths, so an amount of 1999 shows as ¥19.99.
                    Text(
                        "¥%.2f".format(o.optDouble("amount") / 100.0),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // The pay link is shown only when the order carries a non-empty pay_url
                    val pu = if (o.isNull("pay_url")) null else o.optString("pay_url").takeIf { it.isNotEmpty() }
                    // No pay link is drawn unless a usable pay_url was found.
                    pu?.let { u ->
                        Text(
                            L.get("orderPay", lang),
                            modifier = Modifier
                                .clickable(onClick = {
                                    if (manualPay) {
                                        // In manual mode this order's number, link and amount are
                                        // not passed on.
                                        nav.manualPay()
                                    } else {
                                        // The PayOrder carries the same amount text as the row, so
                                        // what the pending payment shows matches the list.
                                        pendingState.value = PayOrder(
                                            o.optString("order_no"),
                                            Pay.abs(u),
                                            o.optString("title"),
                                            "¥%.2f".format(o.optDouble("amount") / 100.0)
                                        )
                                    }
                                })
                                .padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}
