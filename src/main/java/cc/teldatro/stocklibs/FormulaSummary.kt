/*
 * Renders a padded full-width column with a small preview notice above a full-width button that
 * takes the user toward membership. When not signed in, the button also opens the login page. Its
 * label comes from UpgradeButtonLabel, which reads the same Api.loggedIn flag, so the text and the
 * action agree.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun FormulaSummary(scheme: ColorScheme, previewNotice: String, nav: Nav, lang: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(15.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        Text(
            previewNotice,
            fontSize = 12.sp, lineHeight = 19.sp, color = scheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                nav.push(Page.Member)
                if (!Api.loggedIn) nav.push(Page.Login)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            UpgradeButtonLabel(lang)
        }
    }
}
