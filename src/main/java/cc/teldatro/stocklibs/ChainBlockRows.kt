/*
 * Renders three fixed-horizon rows (3, 5 and 7 days) from the JSON st, each showing a day label,
 * an up rate and a second signed percentage. Each pair of values comes from st.numOf under its own
 * keys, and a null value shows a dash in the muted color. Up and down colors come from
 * StockColors, and ThinDivider separates the rows.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class ChainBlockRows(
    private val st: JSONObject,
    private val stock: StockColors,
    private val lang: String,
    private val cs: ColorScheme
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // ColumnScope is the implicit receiver of this content lambda.
        // fixed columns so the three horizons line up
        val rows = listOf(
            Triple(
                3,
                st.numOf("s1"),
                st.numOf("s2")
            ),
            Triple(
                5,
                st.numOf("s3"),
                st.numOf("s4")
            ),
            Triple(
                7,
                st.numOf("s5"),
                st.numOf("s6")
            )
        )
        // Destructuring gives d as the horizon days and up and ar as the two nullable numbers. A
        // divider goes before every row except the first, so three rows get two dividers.
        rows.forEachIndexed { i, (d, up, ar) ->
            if (i > 0) {
                ThinDivider()
            }
            // rows with an up rate of at least 50% get a tinted background
            val tint = (up ?: 0.0) >= 50.0
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = if (tint) {
                            // background comes before padding in the modifier chain, so the 10%
                            // alpha tint also fills the padded area of the row.
                            stock.up.copy(alpha = 0.1f)
                        } else {
                            Color.Transparent
                        }
                    )
                    .padding(
                        horizontal = 16.dp,
                        vertical = 11.dp
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // All three Texts have weight 1f, which splits the row width into thirds so the
                // columns line up across the three rows.
                Text(
                    text = "" + d + " " + L.get(
                        "daysLabel",
                        lang
                    ),
                    color = cs.onSurface,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = if (up == null) {
                        "—"
                    } else {
                        // String.format uses the default locale, so up=62.34 shows "62.3%", but
                        // some locales show a comma as the separator.
                        String.format(
                            "%.1f%%",
                            up
                        )
                    },
                    color = if (up == null) {
                        cs.onSurfaceVariant
                    } else if ((up ?: 0.0) >= 50.0) {
                        stock.up
                    } else {
                        stock.down
                    },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = if (ar == null) {
                        "—"
                    } else {
                        "" + (if (ar > 0.0) "+" else "") + String.format(
                            "%.1f%%",
                            ar
                        )
                    },
                    color = if (ar == null) {
                        cs.onSurfaceVariant
                    } else if (ar > 0.0) {
                        stock.up
                    } else {
                        stock.down
                    },
                    fontSize = 13.sp,
                    textAlign = TextAlign.End,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
