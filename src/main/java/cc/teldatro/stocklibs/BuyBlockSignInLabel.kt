package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row content for the sign-in button that shows the localized signIn string for lang and ignores
 * the RowScope argument.
 */
internal class BuyBlockSignInLabel(private val lang: String) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // RowScope is the implicit receiver of this content lambda.
        Text(
            text = L.get("signIn", lang)
        )
    }
}
