/*
 * Lists task JSON objects as rows inside the caller's column. The start date sits on the left and
 * a compact progress-and-status line on the right. Missing fields fall back through strOf and
 * optInt instead of failing.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Task rows: start date, then days done/max and status, separated by thin dividers. */
@Composable
private fun ColumnScope.TaskRows(tasks: List<JSONObject>, scheme: ColorScheme) {
    tasks.forEachIndexed { i, t ->
        if (i > 0) ThinDivider()
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the date all leftover width, pushing the status text to the right
            // edge.
            Text(strOf(t, "start_date"), color = scheme.onSurface, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(
                "${t.optInt("days_done")}/${t.optInt("days_max")} · ${strOf(t, "status")}",
                color = scheme.onSurfaceVariant, fontSize = 11.sp,
            )
        }
    }
}
