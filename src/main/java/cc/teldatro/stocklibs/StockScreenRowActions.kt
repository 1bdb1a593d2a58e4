/*
 * Renders a row with a chart badge and a watchlist star for one symbol. The star's look and
 * behavior come from two caller-owned MutableStates, watchKnown and inWatch, which this class
 * reads during composition and writes after a toggle. Tapping the star either sends the user to
 * login or launches a toggle POST in the caller's scope, then updates those states and shows a
 * localized toast.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The chart / watchlist affordance pair: a chart badge opening the chart
 *  page, and a star that toggles the watchlist. Watching needs a known
 *  login — otherwise it toasts "needLogin" and pushes the Login page. */
class StockScreenRowActions(
    private val colors: ColorScheme,
    private val nav: Nav,
    private val market: String,
    private val symbol: String,
    private val name: String,
    private val lang: String,
    private val scope: CoroutineScope,
    private val watchKnown: MutableState<Boolean>,
    private val inWatch: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\u2922", color = colors.primary, fontSize = 18.sp,
                modifier = Modifier.clickable { nav.openChart(market, symbol, name) }
                    .padding(horizontal = 10.dp, vertical = 4.dp))
            // The star is filled only when the login is known and the symbol is watched; for
            // example, watchKnown false with inWatch true still shows an empty star.
            val starred = watchKnown.value && inWatch.value
            Text(if (starred) "\u2605" else "\u2606",
                color = if (starred) colors.primary else colors.onSurfaceVariant, fontSize = 20.sp,
                modifier = Modifier.clickable {
                    // With an unknown login, the tap makes no network call and goes straight to
                    // the Login page.
                    if (!watchKnown.value) {
                        nav.toast(L.get("needLogin", lang))
                        nav.push(Page.Login)
                    } else scope.launch {
                        // The POST runs on the IO dispatcher, and its result returns to the
                        // scope's own context before any state is written.
                        val tr = withContext(Dispatchers.IO) {
                            Api.post("/api/app/watchlist/toggle",
                                Api.body("market" to market, "symbol" to symbol, "name" to name))
                        }
                        when {
                            // A 401 clears watchKnown, so the star turns empty and later taps skip
                            // the request.
                            tr.status == 401 -> { watchKnown.value = false
                                nav.toast(L.get("needLogin", lang)); nav.push(Page.Login) }
                            !tr.ok -> nav.toast(L.get("loadFail", lang))
                            // Only a JSON body with ok true changes inWatch; its new value comes
                            // from "added", so a missing "added" counts as removed.
                            tr.json?.optBoolean("ok") == true -> {
                                inWatch.value = tr.json?.optBoolean("added") == true
                                nav.toast(L.get(if (inWatch.value) "added" else "removed", lang))
                            }
                            else -> nav.toast(L.get("loadFail", lang))
                        }
                    }
                }.padding(horizontal = 12.dp, vertical = 4.dp))
        }
    }
}
