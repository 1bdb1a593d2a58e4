/*
 * Holds private table helpers: one passes two strings and a name read from a JSON object on to a
 * callback, and one draws a single fixed-size numeric cell with colour and sign handling.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Forwards the two strings together with the "name" field of the JSON object.
private fun HistTable_08gFQ2o_lambda140_lambda125_lambda124_lambda118_lambda117(
    function: (String, String, String) -> Unit,
    first: String,
    second: String,
    json: JSONObject
): Unit {
    function(first, second, strOf(json, "name"))
    return Unit
}

@Composable
private fun HistNumCell_X35cekY(
    width: Dp,
    height: Dp,
    value: Double?,
    colors: StockColors,
    signed: Boolean = false,
    suffix: String = ""
) {
    val colorScheme = MaterialTheme.colorScheme
    // Only signed, non-null values get the pctColor tint from the supplied colors.
    val onSurface = if (signed && value != null) pctColor(value, colors) else colorScheme.onSurface
    val modifier = Modifier
        .width(width)
        .height(height)
        .padding(horizontal = 2.dp)
    // Two decimals are always shown, and signed values carry an explicit sign: 1.234 with suffix
    // "%" becomes "+1.23%" when signed and "1.23%" otherwise. String.format uses the default
    // locale, so the decimal separator may be a comma.
    val text: String = if (value == null) {
        "\u2013"
    } else if (signed) {
        String.format("%+.2f", value) + suffix
    } else {
        String.format("%.2f", value) + suffix
    }
    // A null value shows a dimmer en dash, even when signed.
    val color = if (value == null) colorScheme.onSurfaceVariant else onSurface
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The cell has a fixed width and one line, so long text is cut rather than wrapped.
        Text(
            text = text,
            color = color,
            fontSize = 10.5.sp,
            maxLines = 1
        )
    }
}
