/*
 * Gives each Skin two palettes. stockColors returns market colours: up, down, flat, brand, a grid
 * line and three moving-average lines. skinSchemes returns Material 3 ColorSchemes built by the
 * private scheme helper. LocalStockColors makes a StockColors available during composition.
 */
package cc.teldatro.stocklibs

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * A static composition local recomposes the whole provided subtree when its value changes, and it
 * falls back to the Ink palette when no provider supplies one.
 */
val LocalStockColors: ProvidableCompositionLocal<StockColors> = staticCompositionLocalOf { stockColors(Skin.Ink) }

val LANGS = listOf("cn" to "简体中文", "tw" to "繁體中文", "jp" to "日本語", "en" to "English", "de" to "Deutsch", "fr" to "Français", "es" to "Español", "ar" to "العربية")

/**
 * Arguments are positional in StockColors order: up, down, flat, brand, line, ma5, ma10, ma20.
 */
fun stockColors(skin: Skin): StockColors = when (skin) {
    Skin.Ink      -> StockColors(Color(0xFFFF5A5F), Color(0xFF2FD87A), Color(0xFF8A90A0), Color(0xFFC8A96A), Color(0x13FFFFFF), Color(0xFFE8B84B), Color(0xFF4EA8FF), Color(0xFFB57BFF))
    Skin.Light    -> StockColors(Color(0xFFD93025), Color(0xFF12864A), Color(0xFF6B7280), Color(0xFF9A7B34), Color(0x1714161E), Color(0xFFB8860B), Color(0xFF1E6FD9), Color(0xFF8A4FD1))
    Skin.Contrast -> StockColors(Color(0xFFFF6B6B), Color(0xFF3AE58B), Color(0xFFD0D0D0), Color(0xFFFFD166), Color(0x33FFFFFF), Color(0xFFFFE066), Color(0xFF66CCFF), Color(0xFFD9A6FF))
}

/**
 * Only seven colours are needed per skin because onBackground reuses onSurface, surfaceVariant
 * reuses surface and outlineVariant reuses outline. Roles not passed keep Material defaults.
 */
private fun scheme(primary: Color, onPrimary: Color, bg: Color, surface: Color, onSurface: Color, muted: Color, outline: Color, dark: Boolean): ColorScheme =
    if (dark) darkColorScheme(primary = primary, onPrimary = onPrimary, background = bg, onBackground = onSurface, surface = surface, onSurface = onSurface, surfaceVariant = surface, onSurfaceVariant = muted, outline = outline, outlineVariant = outline)
    else lightColorScheme(primary = primary, onPrimary = onPrimary, background = bg, onBackground = onSurface, surface = surface, onSurface = onSurface, surfaceVariant = surface, onSurfaceVariant = muted, outline = outline, outlineVariant = outline)

/**
 * A new map is built on every call, and a lookup for a Skin without an entry returns null.
 */
fun skinSchemes(): Map<Skin, ColorScheme> = mapOf(
    Skin.Ink to scheme(Color(0xFFC8A96A), Color(0xFF08090D), Color(0xFF0D0F15), Color(0xFF14171F), Color(0xFFF2F3F5), Color(0xFF8A90A0), Color(0x24FFFFFF), true),
    Skin.Light to scheme(Color(0xFF9A7B34), Color(0xFFFFFFFF), Color(0xFFF7F5F2), Color(0xFFFFFFFF), Color(0xFF14161E), Color(0xFF6B7280), Color(0x2E14161E), false),
    Skin.Contrast to scheme(Color(0xFFFFD166), Color(0xFF050505), Color(0xFF050505), Color(0xFF0B0B0B), Color(0xFFFDFDFD), Color(0xFFD0D0D0), Color(0x66FFFFFF), true),
)
