/*
 * Formats numbers read from JSON quotes as display strings, reads typed values out of JSONObject,
 * and provides the Compose building blocks the screens use: section titles, cards, quote rows, tab
 * bars, placeholders and cells. The formatters share one rule: a Number or numeric string is
 * parsed to Double, and anything else becomes "—". QuoteRow links several helpers: pctColor picks
 * the up, down or flat colour, fmtPct renders the percentage, and FlashDelta briefly shows how
 * much that percentage changed since the previous composition. The colours come from
 * LocalStockColors and the text from L.get.
 */
package cc.teldatro.stocklibs

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.AnnotatedString
import org.json.JSONArray
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.delay

import org.json.JSONObject

/** Number with grouping and [dec] decimals; "—" when missing or not numeric. */
fun fmtNum(v: Any?, dec: Int = 2): String {
    // Accepts a Number or a string that parses as a double, so both 12.5 and "12.5" give the same
    // result, while null or "abc" give "—". The "%,.Nf" pattern uses the default locale's
    // separators, e.g. 1234.5 gives "1,234.50" in an English locale.
    val d = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull() ?: return "—"
    if (d.isNaN()) return "—"
    return String.format("%," + "." + dec + "f", d)
}

/** Percentage with explicit sign; "—" when missing or not numeric. */
fun fmtPct(v: Any?, dec: Int = 2): String {
    val d = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull() ?: return "—"
    // The sign is written separately from the absolute value so that positives get an explicit
    // "+", e.g. 3.456 gives "+3.46%", -3.456 gives "-3.46%" and 0 gives "0.00%".
    val s = String.format("%." + dec + "f", Math.abs(d))
    val sign = if (d > 0) "+" else if (d < 0) "-" else ""
    return sign + s + "%"
}

/** Signed absolute value. */
fun fmtSigned(v: Any?, dec: Int = 2): String {
    val d = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull() ?: return "—"
    // Same sign handling as fmtPct but with digit grouping and no "%", e.g. -1234.5 gives
    // "-1,234.50".
    val s = String.format("%,." + dec + "f", Math.abs(d))
    val sign = if (d > 0) "+" else if (d < 0) "-" else ""
    return sign + s
}

/** Compact large number (CN 亿/万 vs intl B/M/K). */
fun fmtBig(v: Any?, lang: String): String {
    val n = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull() ?: return "—"
    // These three language codes use the 10⁴/10⁸ units, and all other codes use K/M/B.
    val cn = lang == "cn" || lang == "tw" || lang == "jp"
    val a = abs(n)
    // Branches are tested from the largest threshold down and compare the absolute value, so
    // negatives scale too. For example, cn with 123456789 gives "1.23亿", cn with 56789 gives
    // "5.68万", en with -2500000 gives "-2.50M", and en with 999 falls through to "999".
    return when {
        cn && a >= 1e8 -> String.format("%.2f亿", n / 1e8)
        cn && a >= 1e4 -> String.format("%.2f万", n / 1e4)
        !cn && a >= 1e9 -> String.format("%.2fB", n / 1e9)
        !cn && a >= 1e6 -> String.format("%.2fM", n / 1e6)
        !cn && a >= 1e3 -> String.format("%.2fK", n / 1e3)
        else -> String.format("%,.0f", n)
    }
}

/**
 * isNull is true for both a missing key and JSON null, and optDouble yields NaN for values it
 * cannot convert. Because of that, absent, null and non-numeric entries all come back as null,
 * never NaN.
 */
fun numOf(o: JSONObject?, key: String): Double? =
    if (o == null || o.isNull(key)) null else o.optDouble(key).let { if (it.isNaN()) null else it }

/**
 * A null object or a missing or null key yields def. Any other value is returned through
 * optString's string conversion.
 */
fun strOf(o: JSONObject?, key: String, def: String = ""): String =
    if (o == null || o.isNull(key)) def else o.optString(key, def)

/** Localized value of a language map, falling back to en, then cn. */
fun i18nOf(o: JSONObject?, key: String, lang: String): String {
    // optString returns "" for a missing entry, so an empty translation counts as absent. The
    // lookup order is lang, then "en", then "cn", and the result is "" if none is present or if
    // there is no map under key.
    val box = o?.optJSONObject(key) ?: return ""
    val v = box.optString(lang)
    if (v.isNotEmpty()) return v
    val en = box.optString("en")
    if (en.isNotEmpty()) return en
    return box.optString("cn")
}

/** +/- colored text color. */
fun pctColor(pct: Double?, stock: StockColors): Color = when {
    // Both null and exactly 0.0 map to the flat colour, so only a strictly signed change is
    // coloured up or down.
    pct == null -> stock.flat
    pct > 0 -> stock.up
    pct < 0 -> stock.down
    else -> stock.flat
}

/**
 * 值变化时短暂闪现与上一值的差额（淡入 160ms，停留 950ms，淡出 420ms）；
 * 值没变或为空时不显示。
 */
@Composable
fun FlashDelta(value: Double?, fmt: (Double) -> String, modifier: Modifier = Modifier) {
    val colors = LocalStockColors.current
    // prev starts at the first value seen, so the first composition has nothing to compare against
    // and shows no flash.
    var prev by remember { mutableStateOf<Double?>(value) }
    var delta by remember { mutableStateOf<Double?>(null) }
    var seq by remember { mutableStateOf(0) }
    // Reruns whenever value changes. For example, prev 1.20 and value 1.45 store delta 0.25 and
    // bump seq. A change to or from null only updates prev, so the first non-null value after a
    // null does not flash.
    LaunchedEffect(value) {
        val p = prev
        if (p != null && value != null && value != p) {
            delta = value - p
            seq++
        }
        prev = value
    }
    val alpha = remember { Animatable(0f) }
    // Keyed on seq rather than value so that only real differences trigger the animation. A new
    // change cancels the running coroutine and restarts it from alpha 0, and seq 0 is the initial
    // state with nothing to show.
    LaunchedEffect(seq) {
        if (seq == 0) return@LaunchedEffect
        alpha.snapTo(0f)
        alpha.animateTo(1f, tween(160))
        delay(950)
        alpha.animateTo(0f, tween(420))
    }
    val dd = delta
    // The text leaves the composition once it has almost faded, so the slot takes no space between
    // flashes. fmt receives the absolute difference and the sign is prefixed here: +0.25 is shown
    // in the up colour and a negative difference with "−" in the down colour.
    if (dd != null && dd != 0.0 && alpha.value > 0.02f) {
        val txt = (if (dd > 0) "+" else "−") + fmt(abs(dd))
        Text(
            txt,
            color = if (dd > 0) colors.up else colors.down,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            modifier = modifier.alpha(alpha.value)
        )
    }
}

/**
 * 刷新时间标签：stamp ≤ 0 时返回 null；否则返回「asOf 文案 + HH:mm:ss」。
 */
fun stampLabel(stamp: Long, lang: String): String? {
    // A zero or negative stamp means no refresh has happened yet, so callers get null and can hide
    // the label.
    if (stamp <= 0L) return null
    val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    // stamp is milliseconds since the epoch and is formatted in the device's default time zone,
    // e.g. "<asOf text> 14:03:27".
    return L.get("asOf", lang) + " " + fmt.format(Date(stamp))
}

// ===================== Reusable blocks =====================

/** Section title with optional trailing text and trailing slot. */
@Composable
fun SectionTitle(text: String, trailing: String? = null, right: (@Composable () -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The weighted spacer pushes the trailing text and the right slot to the end of the row.
        // The 10dp gap after the trailing text is added only when that text exists.
        Spacer(Modifier.weight(1f))
        if (trailing != null) {
            Text(
                trailing,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = 10.5.sp
            )
            Spacer(Modifier.width(10.dp))
        }
        right?.invoke()
    }
}

/** Rounded card container on the surface color. */
@Composable
fun CardBox(modifier: Modifier = Modifier, title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The title is emitted before the column and outside the card, so the caller's modifier and
    // the rounded background apply only to the content.
    if (title != null) SectionTitle(title)
    // clip comes before background so the surface colour is drawn with the 14dp rounded corners.
    Column(
        modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface),
        content = content
    )
}

/**
 * Horizontal quote row: name with optional tags and subtitle on the left;
 * value, colored pct and a change flash on the right.
 * `colored = false` keeps name and value in the neutral onSurface color.
 *
 * `primaryTag` 用主色填充，`secondaryTag` 用中性色；为空即不渲染。
 */
@Composable
fun QuoteRow(
    name: String,
    sub: String,
    value: String,
    pct: Double?,
    lang: String,
    primaryTag: String? = null,
    secondaryTag: String? = null,
    colored: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    val stock = LocalStockColors.current
    val cs = MaterialTheme.colorScheme
    val nameColor =
        if (colored && pct != null) pctColor(pct, stock) else cs.onSurface
    // tapMod is applied before the padding, so the whole padded row responds to taps. Without
    // onClick the row is not clickable.
    val tapMod = if (onClick != null) Modifier.clickable { onClick() } else Modifier
    Row(
        Modifier
            .fillMaxWidth()
            .then(tapMod)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The left column takes all remaining width, so long names and subtitles ellipsize instead
        // of pushing the value column off screen.
        Column(Modifier.weight(1f)) {
            // 名称 + 可选标签：primary 用主色填充（alpha 0.16），secondary 用 onSurfaceVariant（alpha 0.12）。
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    name,
                    color = nameColor,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (!primaryTag.isNullOrEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        primaryTag,
                        color = cs.primary,
                        fontSize = 10.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(cs.primary.copy(alpha = 0.16f))
                            .padding(horizontal = 4.dp, vertical = 1.dp)
                    )
                }
                if (!secondaryTag.isNullOrEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        secondaryTag,
                        color = cs.onSurfaceVariant,
                        fontSize = 10.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(cs.onSurfaceVariant.copy(alpha = 0.12f))
                            .padding(horizontal = 4.dp, vertical = 1.dp)
                    )
                }
            }
            if (sub.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    sub,
                    color = cs.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // An empty value string omits the value text, leaving only the pct line on the right.
            if (value.isNotEmpty()) {
                Text(value, color = nameColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            if (pct != null) {
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(fmtPct(pct), color = pctColor(pct, stock), fontSize = 13.sp)
                    // The flash follows pct itself, so it shows the change in percentage points
                    // with two decimals, e.g. a pct going from 1.20 to 1.45 flashes "+0.25%".
                    FlashDelta(pct, { v -> String.format("%.2f", v) + "%" }, Modifier.padding(start = 5.dp))
                }
            }
        }
    }
}

/**
 * A thin line in the theme's outlineVariant colour, used between rows.
 */
@Composable
fun ThinDivider() = HorizontalDivider(
    thickness = 0.6.dp,
    color = MaterialTheme.colorScheme.outlineVariant
)

/** Loading placeholder (fullscreen). */
@Composable
fun LoadingBox(text: String = L.get("loading", "cn")) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            Spacer(Modifier.height(10.dp))
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}

/** Centered message placeholder with optional CTA button. */
@Composable
fun StateBox(text: String, cta: String? = null, onCta: (() -> Unit)? = null) {
    val cs = MaterialTheme.colorScheme
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text, color = cs.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center)
        // The button appears only when both a label and a handler are given; either one alone is
        // ignored.
        if (cta != null && onCta != null) {
            Spacer(Modifier.height(14.dp))
            OutlinedButton(onClick = onCta) { Text(cta, fontSize = 14.sp) }
        }
    }
}

/** WIP placeholder — centered title, WIP title and description. */
@Composable
fun WipBox(lang: String, titleKey: String, modifier: Modifier = Modifier.fillMaxSize()) {
    val cs = MaterialTheme.colorScheme
    // padding is appended to the caller's modifier. Vertical centering depends on the column
    // having spare height, which the default fillMaxSize provides.
    Column(
        modifier.padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            L.get(titleKey, lang),
            color = cs.onBackground,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(L.get("wipTitle", lang), color = cs.primary, fontSize = 15.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            L.get("wipDesc", lang),
            color = cs.onSurfaceVariant,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

/** Segmented tab bar (分类/Tab 条). */
@Composable
fun SegBar(
    options: List<Pair<String, String>>,
    active: String,
    onPick: (String) -> Unit,
    trailing: (@Composable () -> Unit)? = null
) {
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted LazyRow scrolls its pills inside the remaining width, so the trailing slot
        // always stays visible.
        LazyRow(Modifier.weight(1f)) {
            items(options.size) { idx ->
                val (id, label) = options[idx]
                // Selection is matched by id, not by label or index, so every option whose id
                // equals active is highlighted.
                val selected = id == active
                // clip precedes background and clickable so the fill and the press ripple follow
                // the 20dp pill shape. The inner padding comes after clickable, so the whole pill
                // is tappable.
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            if (selected) cs.primary
                            else cs.surface
                        )
                        .clickable { onPick(id) }
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                ) {
                    // No wrapping and clip overflow keep each pill on a single line at its natural
                    // width.
                    Text(
                        label,
                        color = if (selected) Color.White else cs.onSurfaceVariant,
                        fontSize = 13.5.sp,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip
                    )
                }
            }
        }
        trailing?.invoke()
    }
}

/** Small key/value cell. */
@Composable
fun KvCell(label: String, value: String, modifier: Modifier = Modifier, valueColor: Color? = null) {
    Column(modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(2.dp))
        // A null valueColor falls back to onSurface, so callers pass a colour only for signed or
        // highlighted values.
        Text(
            value,
            color = valueColor ?: MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/** numOf with the object as receiver: `quote.numOf("pct")`. */
@JvmName("numOfReceiver")
fun JSONObject?.numOf(key: String): Double? = numOf(this, key)

/** strOf with the object as receiver. */
@JvmName("strOfReceiver")
fun JSONObject?.strOf(key: String, def: String = ""): String = strOf(this, key, def)

/** items with the object as receiver: the array under key as objects. */
fun JSONObject?.items(key: String = "items"): List<JSONObject> = items(this, key)

/** The array under key, or null. */
fun JSONObject.jArrOrNull(key: String): JSONArray? = optJSONArray(key)

/** A row that reacts to a press: clickable, with the theme's press indication. */
fun Modifier.pressEffect(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/** Text from the small HTML the list builds (tag spans with inline colours). */
fun HtmlText(html: String): AnnotatedString = AnnotatedString.fromHtml(html)

/** Trade speed (amount traded in the last minute), in the units fmtBig uses. */
fun fmtSpeed(v: Double, lang: String): String = fmtBig(v, lang)

/** Material 3 has no success role: a green pair for positive values beside error. */
val ColorScheme.success: Color get() = Color(0xFF2FA86B)
val ColorScheme.successContainer: Color get() = Color(0xFF1D5A3E)
