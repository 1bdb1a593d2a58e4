/*
 * Shows the current zoom factor as a small clickable label that puts zoom and pan back to their
 * defaults. When it is given the same zoom and panStart states as the gesture handler, a reset
 * immediately changes what the chart shows.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ZoomLabel(
    cs: ColorScheme,
    zoom: MutableState<Float>,
    panStart: MutableState<Float>,
) {
    // The label stays empty near 1x; a zoom of 2.5 shows "2.5x", and anything up to 1.02 shows
    // nothing.
    Text(
        text = if (zoom.value > 1.02f) "%.1fx".format(zoom.value) else "",
        // Tapping the label resets zoom and pan.
        modifier = Modifier.clickable {
            zoom.value = 1f
            // Pan start 0 matches the full view that zoom 1 produces.
            panStart.value = 0f
        }.padding(horizontal = 8.dp),
        color = cs.primary,
        fontSize = 11.sp,
    )
}
