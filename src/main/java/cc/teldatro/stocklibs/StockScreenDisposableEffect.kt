/*
 * Calls off when this composable leaves composition. The Unit key never restarts the effect.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun StockScreenDisposableEffect(off: () -> Unit) {
            DisposableEffect(Unit) { onDispose { off() } }
}
