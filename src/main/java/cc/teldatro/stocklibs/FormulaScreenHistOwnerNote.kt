/*
 * Draws the HistS1S4Row for hs. Then it may add a divider and a muted note, the text stored under
 * histOwnerOnly in L for the given language.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

class FormulaScreenHistOwnerNote(
    val hs: JSONObject,
    val stock: StockColors,
    val histPublic: Boolean,
    val isOwner: Boolean,
    val lang: String,
    val cs: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        HistS1S4Row(hs, stock)
        // Both flags must be false for the note to show. A public history, or a viewer who is the
        // owner, sees only the row.
        if (!histPublic && !isOwner) {
            ThinDivider()
            Text(
                L.get("histOwnerOnly", lang),
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = cs.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
    }
}
