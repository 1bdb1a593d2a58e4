/*
 * Builds the app's root UI: the current AppConf is provided as a composition local, the given
 * color scheme themes a full-size background surface, and the layout direction follows the
 * language state before AppScaffold receives all the shared states. Because state values are read
 * here during composition, a change to the config or the language recomposes the tree.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

class AppProviders(private val confState: MutableState<AppConf>,
    private val scheme: ColorScheme,
    private val langState: MutableState<String>,
    private val nav: Nav,
    private val fsChartState: MutableState<FsChart?>,
    private val fsHistState: MutableState<FsHist?>,
    private val stackState: MutableState<List<Page>>,
    private val tabState: MutableState<Int>,
    private val sessionState: MutableState<Int>,
    private val skinState: MutableState<Skin>,
    private val toastState: MutableState<String?>,
    private val showManualPayState: MutableState<Boolean>,
    private val updateInfoState: MutableState<Updater.Info?>) {
    @Composable
    operator fun invoke() {
        CompositionLocalProvider(LocalAppConf provides confState.value) {
            MaterialTheme(colorScheme = scheme) {
                // The background colour is read inside the theme, so it comes from scheme.
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Only the language code "ar" switches to right-to-left; every other value
                    // stays left-to-right.
                    CompositionLocalProvider(LocalLayoutDirection provides (if (langState.value == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr)) {
                        // The states are passed as MutableState holders, so the scaffold can both
                        // read and replace them.
                        AppScaffold(nav, fsChartState, fsHistState, langState, stackState, confState, tabState, sessionState, skinState, toastState, showManualPayState, updateInfoState)
                    }
                }
            }
        }
    }
}
