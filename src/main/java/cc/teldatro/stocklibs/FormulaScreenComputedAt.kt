/*
 * Shows the first ten characters of the computed_at value from hs as a small muted label.
 */
package cc.teldatro.stocklibs

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import org.json.JSONObject

class FormulaScreenComputedAt(
    val hs: JSONObject,
    val cs: ColorScheme,
) {
    @Composable
    operator fun invoke() {
        val ca = strOf(hs, "computed_at").take(10)
        // When that text is empty, nothing is drawn and no space is taken.
        if (ca.length > 0) {
            Text(ca, color = cs.onSurfaceVariant, fontSize = 10.sp)
        }
    }
}
