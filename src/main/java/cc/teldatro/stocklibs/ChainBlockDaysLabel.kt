/*
 * Shows one small muted line summarizing the day count and record count in the JSON object st,
 * each number followed by its localized label.
 */
package cc.teldatro.stocklibs

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class ChainBlockDaysLabel(
    private val st: JSONObject,
    private val lang: String,
    private val cs: ColorScheme
) {
    @Composable
    operator fun invoke() {
        Text(
            text = buildString {
                // optInt yields 0 when a key is absent, so days=30 and records=120 render as "30
                // <days label> · 120 <records label>".
                append(st.optInt("days"))
                append(" ")
                append(L.get("daysLabel", lang))
                append(" · ")
                append(st.optInt("records"))
                append(" ")
                append(L.get("histRecords", lang))
            },
            color = cs.onSurfaceVariant,
            fontSize = 10.sp
        )
    }
}
