/*
 * Compose disposal result that runs its two stored callbacks, off first and then offSec.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.DisposableEffectResult

private class HomeScreenDisposeEffect(val off: () -> Unit, val offSec: () -> Unit) :
    DisposableEffectResult {
    override fun dispose() {
        off(); offSec()
    }
}
