/*
 * Shows the localized viewDetail text for the given lang.
 */
package cc.teldatro.stocklibs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ViewDetailLabel(lang: String) {
    Text(L.get("viewDetail", lang))
}
