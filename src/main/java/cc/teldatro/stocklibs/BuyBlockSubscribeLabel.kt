/*
 * Renders the subscribe/buy label as one 13sp Text whose localized key depends on isFree.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class BuyBlockSubscribeLabel(
    private val isFree: Boolean,
    private val lang: String
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // RowScope is the implicit receiver of this content lambda.
        Text(
            text = if (isFree) {
                L.get("subscribeFree", lang)
            } else {
                L.get("buyPoints", lang)
            },
            fontSize = 13.sp
        )
    }
}
