package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** 收益汇总行：按正负着色显示 d10 与 d90 的平均值。 */
@Composable
private fun HistProfitLine(json: JSONObject?, lang: String, colors: StockColors) {
    // A null object renders nothing, so no empty row takes up space.
    json ?: return
    // Yields null when the key's object is missing or its "avg" is absent or JSON null, so only
    // real numbers get formatted.
    fun avg(j: JSONObject, key: String): Double? =
        j.optJSONObject(key)?.takeIf { it.has("avg") && !it.isNull("avg") }?.optDouble("avg")
    val a = avg(json, "d10"); val b = avg(json, "d90")
    // One existing average is enough to show the line; the missing one appears as a dash.
    if (a == null && b == null) return
    val scheme = MaterialTheme.colorScheme

    val tmpl = L.get("histProfitSum", lang)
    // Each placeholder is three characters long, which is why the slices below resume at ia + 3
    // and ib + 3.
    val ia = tmpl.indexOf("{a}"); val ib = tmpl.indexOf("{b}")
    // 无值时显示短横线，否则带符号的两位小数百分比
    fun fmt(d: Double?): String = if (d == null) "\u2013" else String.format("%+.2f%%", d)
    // Zero counts as a gain and takes colors.up.
    fun tone(d: Double?): Color = if (d == null) scheme.onSurfaceVariant
        else if (d >= 0) colors.up else colors.down
    // If "{a}" is missing, or "{b}" is missing or comes before it, the values are substituted as
    // plain text, without colour or bold.
    val text = if (ia < 0 || ib <= ia) {
        buildAnnotatedString { append(tmpl.replace("{a}", fmt(a)).replace("{b}", fmt(b))) }
    } else buildAnnotatedString {
        append(tmpl.substring(0, ia))
        withStyle(SpanStyle(color = tone(a), fontWeight = FontWeight.Bold)) { append(fmt(a)) }
        // For the template "X{a}Y{b}", ia is 1 and ib is 5, so this slice is "Y".
        append(tmpl.substring(ia + 3, ib))
        withStyle(SpanStyle(color = tone(b), fontWeight = FontWeight.Bold)) { append(fmt(b)) }
        append(tmpl.substring(ib + 3))
    }
    Text(
        text,
        color = scheme.onSurfaceVariant,
        fontSize = 11.sp,
        lineHeight = 15.sp,
        modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 4.dp)
    )
}
