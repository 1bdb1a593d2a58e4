/*
 * A dispose result that does no cleanup, for effects that need no teardown.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.DisposableEffectResult

class EmptyDispose : DisposableEffectResult {
    override fun dispose() {
    }
}
