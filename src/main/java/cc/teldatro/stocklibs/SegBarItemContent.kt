/*
 * Renders one segmented-bar option inside a lazy list. It holds key/label pairs, the active key, a
 * ColorScheme and a pick callback. Its LazyItemScope.invoke draws option i as a rounded pill. The
 * pill is tinted and semibold when its key equals active, and tapping it reports the key through
 * onPick. Selection state lives with the caller, which must rebuild the object with the new active
 * key for the highlight to move.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class SegBarItemContent(
    private val options: List<Pair<String, String>>,
    private val active: String,
    private val scheme: ColorScheme,
    private val onPick: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(i: Int) {
        // i must be a valid index into options, or this throws IndexOutOfBoundsException.
        val (key, label) = options[i]
        // Selection compares keys, not labels, so every option sharing the active key is
        // highlighted.
        val sel = key == active
        // Order matters here. The end padding stays outside the pill as spacing, clip comes before
        // background and clickable so both tint and ripple are rounded, and the inner padding
        // enlarges the tap area around the text.
        Box(
            modifier = Modifier
                .padding(end = 8.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (sel) scheme.primary.copy(alpha = 0.16f) else Color.Transparent)
                .clickable { onPick(key) }
                .padding(horizontal = 12.dp, vertical = 7.dp)
        ) {
            // The text colour and weight follow sel, so the selected option stands out even where
            // its 16% alpha background is faint.
            Text(
                label,
                color = if (sel) scheme.primary else scheme.onSurfaceVariant,
                fontSize = 13.sp,
                fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
