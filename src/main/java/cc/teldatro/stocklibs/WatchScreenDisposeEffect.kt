/*
 * When disposed, runs every stored callback in list order, then resets watchLive to an empty map
 * so the shared state keeps no entries after the effect ends.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class WatchScreenDisposeEffect(val offs: List<() -> Unit>, val watchLive: MutableState<Map<String, JSONObject>>) :
    DisposableEffectResult {
    override fun dispose() {
        offs.forEach { it() }
        watchLive.value = emptyMap()
    }
}
