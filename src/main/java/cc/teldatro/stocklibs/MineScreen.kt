/*
 * Builds the "mine" page as one scrolling column with a profile card, a membership card,
 * appearance dropdowns, account links, and an about section with update check and sign-out. A
 * LaunchedEffect loads the account JSON and then the avatar bitmap on the IO dispatcher, and the
 * checking flag switches the profile card between a spinner, the signed-in view and a sign-in
 * prompt. The tab and avatar states are kept as raw MutableState holders so they can be passed to
 * pickAvatar, which runs in the screen's coroutine scope after an image is chosen. Navigation,
 * toasts and sign-out all go through nav, and text comes from L for the current lang.
 */
package cc.teldatro.stocklibs

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun MineScreen(
    nav: Nav, lang: String, refreshKey: Int,
    onLang: (String) -> Unit, skin: Skin, onSkin: (Skin) -> Unit,
) {
    // Holds the account object only when both the request and its own "ok" field succeed; null
    // means the sign-in prompt once checking is false.
    var account by remember { mutableStateOf<JSONObject?>(null) }
    // Starts true so the first frame shows the spinner instead of flashing the sign-in prompt
    // before the first load ends.
    var checking by remember { mutableStateOf(true) }
    // Kept as a state holder, not only a delegate, so pickAvatar can get it; tab is a key of the
    // effect below, so any write to it reloads the account.
    val tabState = remember { mutableStateOf(0) }
    var tab by tabState
    // Passing the holder lets pickAvatar replace the shown image without waiting for a reload.
    val avatarState = remember { mutableStateOf<Bitmap?>(null) }
    var avatar by avatarState
    val colors = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val conf = LocalAppConf.current
    // 「自选」所在的 tab 下标；找不到回退首页位
    val watchTab = conf.tabs.indexOfFirst { it.id == "watch" }.coerceAtLeast(0)

    // Runs again when the language, tab or refreshKey changes; a change cancels the running load,
    // so only the newest result is written.
    LaunchedEffect(lang, tab, refreshKey) {
        // Every reload brings the spinner back and hides the old profile card until the new data
        // arrives.
        checking = true
        val r = withContext(Dispatchers.IO) { loadAccount(lang) }
        // A failed request gives null, and so does an ok response whose body is missing or carries
        // "ok": false.
        account = if (!r.ok) null else r.json?.takeIf { it.optBoolean("ok") }
        // 头像（有图像 URL 才取）
        val aUrl = account?.optJSONObject("user")?.optString("avatar").orEmpty()
        // An empty or missing URL resets avatar to null, so an earlier user's image is not left on
        // the card.
        avatar = if (aUrl.isNotEmpty())
            withContext(Dispatchers.IO) { Api.image(aUrl) } else null
        // Cleared only after the avatar fetch, so the card appears with its image already loaded.
        checking = false
    }

    // 选头像：只有登录后资料卡才有头像入口
    val pickAvatar = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) scope.launch { pickAvatar(nav, lang, ctx, uri, avatarState, tabState) } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {

        // —— 资料卡（头像 / 昵称 / 会员 / 积分 / 自选数量）——
        CardBox(Modifier.padding(top = 12.dp)) {
            // Three cases: loading, signed in (account present), or signed out.
            if (checking) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            } else if (account != null) {
                // account is a delegated var, so Kotlin cannot smart-cast it after the null check;
                // each read uses !! instead.
                val user = account!!.optJSONObject("user")
                val m = account!!.optJSONObject("membership")
                val points = account!!.optJSONObject("points")
                val counts = account!!.optJSONObject("counts")
                Column(Modifier.fillMaxWidth().padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // 头像（点击换一张）
                        Box(
                            Modifier.size(64.dp).clip(CircleShape)
                                .background(colors.primary.copy(alpha = 0.16f))
                                .clickable { pickAvatar.launch("image/*") },
                            contentAlignment = Alignment.Center,
                        ) {
                            // With no bitmap, the circle shows the first character of the
                            // nickname, e.g. "Lin" gives "L" and an empty nickname gives "—".
                            if (avatar != null) {
                                Image(avatar!!.asImageBitmap(), null,
                                    Modifier.size(64.dp).clip(CircleShape))
                            } else {
                                Text((user?.optString("nickname").orEmpty().ifEmpty { "—" })
                                    .take(1), color = colors.primary, fontSize = 26.sp,
                                    fontWeight = FontWeight.Bold)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(user?.optString("nickname").orEmpty().ifEmpty { "—" },
                                color = colors.onSurface, fontSize = 19.sp,
                                fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(2.dp))
                            Text(L.get("avatarHint", lang), color = colors.onSurfaceVariant,
                                fontSize = 11.sp)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // With no membership object the tier is "demo"; if the object exists but has
                    // no "tier", optString returns "", so the badge is blank and the upgrade link
                    // still shows.
                    val tier = m?.optString("tier") ?: "demo"
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tier.uppercase(), color = colors.primary, fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                .background(colors.primary.copy(alpha = 0.16f))
                                .padding(horizontal = 7.dp, vertical = 2.dp)
                                .clickable { nav.push(Page.Member) })
                        Spacer(Modifier.width(8.dp))
                        // A missing membership or a missing days_left both show "0d".
                        Text("${m?.optInt("days_left") ?: 0}d", color = colors.onSurfaceVariant,
                            fontSize = 11.sp)
                        // 非顶级会员显示升级入口，点进会员中心
                        if (tier.lowercase() != "ultra" && tier.lowercase() != "svip") {
                            Spacer(Modifier.width(8.dp))
                            Text(L.get("memberUpgrade", lang) + " ›",
                                color = colors.primary, fontSize = 11.sp,
                                modifier = Modifier.clickable { nav.push(Page.Member) })
                        }
                    }

                    Spacer(Modifier.height(14.dp))
                    // Each cell takes weight 1f, so the three stats split the width equally and
                    // each opens its own target.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        StatCell(L.get("pointsBalance", lang),
                            (points?.optInt("balance") ?: 0).toString(),
                            Modifier.weight(1f).clickable { nav.push(Page.Points) })
                        StatCell(L.get("watch", lang),
                            (counts?.optInt("watchlist") ?: 0).toString(),
                            Modifier.weight(1f).clickable { nav.goTab(watchTab) })
                        StatCell(L.get("myFormulas", lang),
                            (counts?.optInt("formulas") ?: 0).toString(),
                            Modifier.weight(1f).clickable { nav.push(Page.MyFormulas) })
                    }
                }
            } else {
                // Signed-out prompt; its button opens the login page.
                Column(Modifier.fillMaxWidth().padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(L.get("signIn", lang), color = colors.onSurface, fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(L.get("signInHint", lang), color = colors.onSurfaceVariant,
                        fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(14.dp))
                    Button(onClick = { nav.push(Page.Login) }, Modifier.fillMaxWidth()) {
                        Text(L.get("signIn", lang))
                    }
                }
            }
        }

        // —— 会员权益 ——
        if (account != null) {
            // The account keeps its last value during a reload, so this card stays visible while
            // the profile card shows the spinner.
            CardBox(Modifier.padding(top = 12.dp)) {
                Text(L.get("memberUpgrade", lang), color = colors.primary)
                Spacer(Modifier.height(6.dp))
            }
        }

        // —— 外观：语言 / 皮肤 ——
        SectionTitle(L.get("appearance", lang))
        CardBox {
            // LANGS pairs are matched on their first element against lang and the second is shown;
            // a code not in the list is shown as the raw code.
            DropdownRow(L.get("language", lang), LANGS.firstOrNull { it.first == lang }?.second ?: lang, LANGS, onLang)
            ThinDivider()
            // Options use the enum name as id, so Skin.valueOf in the callback always finds an
            // entry built from Skin.entries.
            DropdownRow(L.get("skin", lang), L.get(skin.key, lang),
                Skin.entries.map { it.name to L.get(it.key, lang) }) { onSkin(Skin.valueOf(it)) }
        }

        // —— 账户入口 ——
        SectionTitle(L.get("account", lang))
        CardBox {
            // Each key is both the L lookup key for the row label and the name checked against
            // needAuth.
            val items = listOf(
                "scrTitle" to Page.Screener,
                "member" to Page.Member,
                "messages" to Page.Messages,
                "points" to Page.Points,
                "orders" to Page.Orders,
                "subscriptions" to Page.Subscriptions,
                "favorites" to Page.Favorites,
                "myFormulas" to Page.MyFormulas,
                "sim" to Page.Sim,
                "profile" to Page.Profile,
                "password" to Page.Password,
            )
            // Only "scrTitle" is left out, so the screener opens without login and every other row
            // needs it.
            val needAuth = setOf("member", "messages", "points", "orders", "subscriptions",
                "favorites", "myFormulas", "sim", "profile", "password")
            items.forEachIndexed { i, (key, target) ->
                if (i > 0) ThinDivider()
                Row(Modifier.fillMaxWidth().clickable {
                    // The login check reads Api.loggedIn when the row is tapped, not the loaded
                    // account, so a pending or failed load does not change which rows need login.
                    if (key in needAuth && !Api.loggedIn) {
                        nav.toast(L.get("needLogin", lang)); nav.push(Page.Login)
                    } else nav.push(target)
                }.padding(horizontal = 16.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(L.get(key, lang), color = colors.onSurface, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    Text("›", color = colors.onSurfaceVariant)
                }
            }
        }

        // —— 关于 + 登出 ——
        SectionTitle(L.get("about", lang))
        CardBox {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 15.dp)) {
                Text(L.get("version", lang), color = colors.onSurfaceVariant, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Text("${Api.APP_VERSION} (${Api.APP_BUILD})", color = colors.onSurface, fontSize = 14.sp)
            }
            ThinDivider()
            // The update check runs in the screen's coroutine scope, so it is cancelled if this
            // screen leaves composition.
            Row(Modifier.fillMaxWidth().clickable { scope.launch { checkForUpdate(nav, lang, ctx) } }
                .padding(horizontal = 16.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(L.get("checkUpdate", lang), color = colors.onSurface, fontSize = 15.sp)
                Spacer(Modifier.weight(1f))
                Text("›", color = colors.onSurfaceVariant)
            }
            // The sign-out row is built only when Api.loggedIn is true at composition time.
            if (Api.loggedIn) {
                ThinDivider()
                Row(Modifier.fillMaxWidth().clickable {
                    // The toast after sign-out reuses the "signOut" label text.
                    nav.signOut(); nav.toast(L.get("signOut", lang))
                }.padding(horizontal = 16.dp, vertical = 15.dp), verticalAlignment = Alignment.Top) {
                    Text(L.get("signOut", lang), color = colors.error, fontSize = 15.sp)
                }
            }
        }
        // Bottom space so the last card does not sit against the screen edge.
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Shows the value above its label; the caller's modifier supplies the equal weight and the click
 * target.
 */
@Composable
private fun StatCell(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

/** 外观下拉行：标签 + 当前值 + 向下箭头，点开菜单 */
@Composable
fun DropdownRow(label: String, value: String, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    // Each row keeps its own open flag, so the language and skin menus open separately.
    var open by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    Box {
        Row(Modifier.fillMaxWidth().clickable { open = true }
            .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = colors.onSurfaceVariant, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            Text(value, color = colors.primary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text("  ▾", color = colors.onSurfaceVariant, fontSize = 12.sp)
        }
        // The menu is anchored inside the Box around the row, so it drops down from that row;
        // tapping outside it closes it.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The name is shown in the menu and the id goes to onPick, after the menu is closed.
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) },
                    onClick = { open = false; onPick(id) })
            }
        }
    }
}
