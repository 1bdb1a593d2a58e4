package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Row content for the cash purchase button: the localized buyCash text at 13sp, the same size as
 * the subscribe label.
 */
internal class BuyBlockCashLabel(private val lang: String) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // RowScope is the implicit receiver of this content lambda.
        Text(
            text = L.get("buyCash", lang),
            fontSize = 13.sp
        )
    }
}
