/*
 * Shows a sign-in prompt for users who are not logged in, with an optional list of membership
 * plans below it. The login button pushes the login page onto nav. Each plan is a JSONObject whose
 * name and monthly and yearly prices become one row. All text is looked up from L for the current
 * lang.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** 会员：未登录提示 + 套餐列表 */
@Composable
private fun GuestMemberScreen(nav: Nav, lang: String, plans: List<JSONObject>) {
    val cs = MaterialTheme.colorScheme
    // The whole screen scrolls, so a long plan list below the login card stays reachable.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        CardBox {
            Column(Modifier.fillMaxWidth().padding(22.dp)) {
                Text("🔐", fontSize = 30.sp)
                Spacer(Modifier.height(10.dp))
                Text(L.get("needLogin", lang), color = cs.onSurface, fontSize = 20.sp,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(L.get("signInHint", lang), color = cs.onSurfaceVariant, fontSize = 13.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(18.dp))
                // The button's label comes from guestMemberButtonContent, so its look can change
                // without touching the navigation.
                Button(onClick = { nav.push(Page.Login) }, modifier = Modifier.fillMaxWidth()) { guestMemberButtonContent(lang) }
            }
        }
        // With an empty plan list, the title and card are skipped, leaving only the login card and
        // the bottom spacer.
        if (plans.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            SectionTitle(L.get("choosePlan", lang))
            CardBox {
                plans.forEachIndexed { i, plan ->
                    if (i > 0) ThinDivider()
                    // optDouble gives NaN for a missing or non-numeric field, and NaN > 0 is
                    // false, so that price line is hidden.
                    val monthly = plan.optDouble("price_month")
                    val yearly = plan.optDouble("price_year")
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // optString returns "" for a missing name, so the row falls back to tier.
                        val name = plan.optString("name").ifEmpty { plan.optString("tier") }
                        Text(name, modifier = Modifier.weight(1f), color = cs.onSurface,
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Column(horizontalAlignment = Alignment.End) {
                            // "%.0f" rounds to whole yuan, so 19.9 shows as "¥20", followed by the
                            // perMonth suffix.
                            if (monthly > 0) Text(String.format("¥%.0f", monthly) + L.get("perMonth", lang),
                                color = cs.onSurface, fontSize = 13.sp)
                            if (yearly > 0) Text(String.format("¥%.0f", yearly) + L.get("perYear", lang),
                                color = cs.onSurfaceVariant, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}
