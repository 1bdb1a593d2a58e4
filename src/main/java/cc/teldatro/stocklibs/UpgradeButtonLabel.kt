/*
 * Shows the upgrade text when signed in and the sign-in text otherwise, localized via L.
 */
package cc.teldatro.stocklibs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun UpgradeButtonLabel(lang: String) {
    Text(
        L.get(if (Api.loggedIn) "memberUpgrade" else "signIn", lang),
        fontSize = 13.sp
    )
}
