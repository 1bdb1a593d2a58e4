/*
 * Renders the member center: a loading placeholder, then a tab strip, an optional pre-registration
 * button and a login prompt when no member record is held, with a payment sheet layered on top
 * while an order is pending. purchase creates an order off the main thread and stores it in
 * pending. PaySheet reads pending and, once paid, clears it and bumps payRefresh. All state lives
 * in remember slots of this composition, so it resets when the screen leaves it.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun MemberScreen(provider: ApiProvider, acc: Account, gal: Galaxy, nav: Nav, lang: String) {
    // Coroutines launched here are cancelled when MemberScreen leaves the composition, so an
    // in-flight purchase stops updating state after navigation.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var me by remember { mutableStateOf<JSONObject?>(null) }
    var plans by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var tab by remember { mutableStateOf(0) }  // 0 plans,1 billing,2 balance,3 package,4 settings
    var busy by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var pending by remember { mutableStateOf<PayOrder?>(null) }      // global pay sheet
    var payRefresh by remember { mutableStateOf(0) }

    // Copied into a local because a delegated property cannot be smart-cast, so the null check
    // below narrows meState.
    val meState = me
    // PIXEL counts as the official provider: it gets no automatic payment and no pre-registration
    // button.
    val official = provider == ApiProvider.PIXEL

    // Loads the member record and the plans, again after a paid order bumps payRefresh; a failed
    // or signed-out load leaves me null, which shows the login prompt.
    LaunchedEffect(lang, payRefresh) {
        val r = loadMemberAndPlans(lang)
        me = r.first.json?.takeIf { r.first.ok && it.optBoolean("ok") }
        plans = items(r.second.json, "plans")
        loading = false
    }

    // 购买：创建订单 -> 全局支付弹层（无独立支付页）
    fun purchase(tier: String, cycle: String, amount: Double, planName: String) {
        if (official) { nav.manualPay(); return }   // 官方：无自动支付
        scope.launch {
            busy = true
            // The request runs on the IO dispatcher, and busy and pending are then set back on the
            // scope's own dispatcher.
            val r = withContext(Dispatchers.IO) { membershipCheckoutRequest(tier, cycle) }
            busy = false
            // An order is accepted only when the call succeeded and the body carries ok=true, so
            // r.json!! below cannot be null. Any other result toasts the server message or, if
            // that is blank, the localized loadFail text.
            if (r.ok && r.json?.optBoolean("ok") == true) {
                // The price label shows amount with two decimals, so 9.9 gives "¥9.90".
                val order = payOrderOf(r.json!!, planName, "¥" + "%.2f".format(amount))   // global sheet
                pending = order
            } else nav.toast(r.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) })
        }
    }

    // Returning here also skips the pay sheet, so nothing else renders while loading is true.
    if (loading) { LoadingBox(); return }
    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar(L.get("memberCenter", lang), onBack = nav.back)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Labels are listed in tab-index order. The index from forEachIndexed is what a click
            // stores in tab, and the selected chip switches to the accent background with white
            // text.
            listOf(L.get("tabPlans", lang), L.get("tabBilling", lang),
                   L.get("tabBalance", lang), L.get("tabPackage", lang), L.get("tabSettings", lang)).forEachIndexed { i, t ->
                androidx.compose.foundation.layout.Box(Modifier.clip(RoundedCornerShape(18.dp)).clickable { tab = i }
                    .background(if (tab == i) C.accent else C.border).padding(horizontal = 14.dp, vertical = 8.dp)) {
                    Text(t, color = if (tab == i) Color.White else C.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        if (provider != ApiProvider.PIXEL)
            androidx.compose.material3.Button(onClick = nav.preRegister,
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = C.card, contentColor = C.text),
                modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth()) { Text("${L.get("preRegister", lang)} · ${BrandConfig.serviceName} →") }
        // The login button first calls acc.logout, then opens gal.baseUrl plus "/login/cert" for
        // PIXEL or "/login" otherwise.
        if (meState == null) {
            Centered(L.get("requireLogin", lang)) {
                androidx.compose.material3.Button(onClick = {
                    acc.logout(); val r = if (provider == ApiProvider.PIXEL) "/login/cert" else "/login"
                    nav.onLogin("${gal.baseUrl}$r", provider)
                }) { Text(L.get("login", lang)) }
            }
            // Leaves only the Column lambda, so the pay sheet after it is still composed.
            return@Column
        }
    }

    // Once the order is paid: close the sheet, confirm and reload the payment data
    pending?.let { order ->
        PaySheet(order, onPaid = {
            pending = null
            nav.toast(L.get("payDone", lang))
            payRefresh++
        })
    }
}

/*
 * Shows a sign-in prompt for users who are not logged in, with an optional list of membership
 * plans below it. The login button pushes the login page onto nav. Each plan is a JSONObject whose
 * name and monthly and yearly prices become one row. All text is looked up from L for the current
 * lang.
 */
/** 会员：未登录提示 + 套餐列表 */
@Composable
internal fun GuestMemberScreen(nav: Nav, lang: String, plans: List<JSONObject>) {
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

@Composable private fun RowScope.guestMemberButtonContent(lang: String) = Text(L.get("signIn", lang))
