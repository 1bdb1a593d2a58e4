/*
 * Shows a muted placeholder line inside a column, with its text localized through the noDepth key.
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

@Composable
internal fun ColumnScope.StockScreenNoDepthText(lang: String, cs: ColorScheme) {
        // The 16dp horizontal padding matches the inset of the book column's price header.
        Text(L.get("noDepth", lang), color = cs.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
}
