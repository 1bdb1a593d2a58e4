/*
 * Lays out a padded column with a lock icon, title, body and one full-width button. Api.loggedIn
 * drives both the button's action and its label: the member page always opens, and the login page
 * opens too when signed out.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 锁定卡片内容：未登录 → 登录入口；已登录 → 升级入口。 */
@Composable
internal fun LockedFormulaCard(
    scheme: ColorScheme,
    title: String,
    body: String?,
    nav: Nav,
    lang: String,
) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text("🔒", fontSize = 30.sp)
        Spacer(Modifier.height(10.dp))
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = scheme.onSurface)
        Spacer(Modifier.height(8.dp))
        // The caller must pass a non-null body, because the !! throws on null.
        Text(body!!, fontSize = 13.sp, lineHeight = 21.sp, color = scheme.onSurfaceVariant)
        Spacer(Modifier.height(16.dp))
        // remember，避免每次 recompose 新建 lambda
        val onSignIn = remember(nav) {
            {
                // Api.loggedIn is read at click time, not when the lambda is remembered, so a
                // lambda keyed only on nav still follows login changes.
                nav.push(Page.Member)
                // The member page is pushed first, and login is pushed after it only when signed
                // out.
                if (!Api.loggedIn) nav.push(Page.Login)
            }
        }
        // The label uses the same branch as the click: memberUpgrade when logged in and signIn
        // otherwise, both looked up for lang.
        Button(
            onClick = onSignIn,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(L.get(if (Api.loggedIn) "memberUpgrade" else "signIn", lang), fontSize = 13.sp) }
    }
}
