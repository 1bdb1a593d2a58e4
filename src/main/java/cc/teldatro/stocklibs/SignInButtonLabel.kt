/*
 * Shows the localized sign-in or member-upgrade text, depending on Api.loggedIn.
 */
package cc.teldatro.stocklibs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun SignInButtonLabel(lang: String) {
    Text(
        L.get(if (Api.loggedIn) "memberUpgrade" else "signIn", lang),
        fontSize = 13.sp,
    )
}
