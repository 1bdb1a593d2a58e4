/*
 * Exposes app settings as a static composition local, falling back to AppConf.defaults() when
 * nothing is provided.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAppConf = staticCompositionLocalOf { AppConf.defaults() }
