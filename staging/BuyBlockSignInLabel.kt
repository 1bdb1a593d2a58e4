package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Row content for the sign-in button that shows the localized signIn string for lang and ignores
 * the RowScope argument.
 */
internal class BuyBlockSignInLabel(private val lang: String) : Function3<RowScope, Composer?, Int, Unit> {
    @Composable
    override fun invoke(rowScope: RowScope, composer: Composer?, changed: Int) {
        // RowScope is the implicit receiver of this content lambda.
        Text(
            text = L.get("signIn", this@BuyBlockSignInLabel.lang)
        )
    }
}
