/*
 * Wraps an unregister callback as a DisposableEffect result that runs when disposed.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.DisposableEffectResult

private class DisposeHandle(private val off: () -> Unit) : DisposableEffectResult {
    override fun dispose() = off()
}
