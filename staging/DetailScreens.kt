/*
 * Builds two screens from JSON fetched off the main thread: a membership page and a signals page.
 * On the membership page, a LaunchedEffect loads the account and the plan list into remembered
 * state and a `when` picks one view: loading, guest, failure or member. Bumping the `retry`
 * counter restarts that effect, both from the failure box and after a payment completes. The
 * signals page reads a payload the same way and keeps the chosen mode in prefs.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/* ──────────────── 会员页：等级 / 积分 / 计数 / 方案 ──────────────── */

@Composable
fun MemberScreen(nav: Nav, lang:String, appVer:Int) {
  val c = MaterialTheme.colorScheme
  val C = LocalAppConf.current
  val manualPay = C.manualPay
  val scope = rememberCoroutineScope()
  var account by remember { mutableStateOf<JSONObject?>(null) }
  var plans by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
  // Stays 0 until the first response arrives, so only a real 401 routes to the guest view.
  var accountStatus by remember { mutableStateOf(0) }
  var payLoading by remember { mutableStateOf(false) }
  var loading by remember { mutableStateOf(true) }
  var retry by remember { mutableStateOf(0) }
  var payOrder by remember { mutableStateOf<PayOrder?>(null) }   // in-app 自定义收银台
  // Re-runs whenever the language, app version or `retry` changes, so incrementing `retry` is how
  // a reload is forced.
  LaunchedEffect(lang, retry, appVer) {
    loading = true
    // 后台线程同时取账户与方案，返回 (账户, 方案) 两个响应
    val r = withContext(Dispatchers.IO) {
      // The pair is built left to right, so the account request completes before the plans request
      // starts; both run on the IO dispatcher.
      Api.getWithStatus("/api/account", lang) to Api.getWithStatus("/api/account/plans", lang)
    }
    accountStatus = r.first.status
    val j = r.first.json
    // The account is kept only when the HTTP call succeeded and the body also says ok; any other
    // outcome leaves null, which shows the failure box.
    account = if (j != null && r.first.ok && j.optBoolean("ok")) j else null
    plans = items(r.second.json, "plans")
    loading = false
  }
  Box(Modifier.fillMaxSize()) {
  when {
    loading -> LoadingBox(L.get("loading", lang))
    // Checked before the null-account case because a 401 also leaves `account` null and would
    // otherwise show the failure box.
    accountStatus == 401 -> GuestMemberScreen(nav, lang, plans)
    account == null -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ }
    else -> {
      val acc = account!!
      val mem = acc.optJSONObject("membership")
      val pts = acc.optJSONObject("points")
      val cnt = acc.optJSONObject("counts")
      val tier = (mem?.optString("tier") ?: "demo").lowercase()
      // `optDouble` yields NaN for a missing price, and NaN > 0.0 is false, so plans without a
      // monthly price are never picked.
      val paidPlan = plans.firstOrNull { it.optDouble("price_month") > 0.0 }
      // demo / free 统一显示为 free；会员有效时取首个付费方案的档位
      val effectiveTier = when {
        tier.isEmpty() || tier == "demo" || tier == "free" -> "free"
        mem?.optBoolean("active") == true && paidPlan != null -> paidPlan.optString("tier")
        else -> tier
      }
      // Matching ignores case, so the plan tier "Pro" matches the effective tier "pro".
      val curPlan = plans.firstOrNull { it.optString("tier").equals(effectiveTier, true) }
      // Uses the plan's name when one is found and non-empty. Otherwise it shows the free tag for
      // "free", or the raw tier string.
      val tierName = curPlan?.optString("name")?.ifEmpty { if (effectiveTier == "free") L.get("sigFreeTag", lang) else effectiveTier } ?: (if (effectiveTier == "free") L.get("sigFreeTag", lang) else effectiveTier)
      Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        // 等级大字 + 剩余天数/到期日 + 积分与计数
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.surface).padding(20.dp)) {
          Text(tierName.uppercase(), color = c.primary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
          Spacer(Modifier.height(6.dp))
          // Missing fields show as "0d · —"; `days_left` falls back to 0 and an empty expiry date
          // becomes a dash.
          Text("${if (mem != null) mem.optInt("days_left") else 0}d · ${(mem?.optString("expires_at") ?: "").ifEmpty { "—" }}", color = c.onSurfaceVariant, fontSize = 13.sp)
          Spacer(Modifier.height(14.dp))
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            KvCell(L.get("pointsBalance", lang), "${pts?.optInt("balance") ?: 0}", modifier = Modifier.weight(1f))
            // `String.format` without a locale uses the device default, so the decimal separator
            // can differ between devices.
            KvCell("¥", "${String.format("%.2f", pts?.optDouble("cny") ?: 0.0)}", modifier = Modifier.weight(1f))
          }
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            KvCell(L.get("watch", lang), "${cnt?.optInt("watchlist") ?: 0}", modifier = Modifier.weight(1f))
            KvCell(L.get("myFormulas", lang), "${cnt?.optInt("formulas") ?: 0}", modifier = Modifier.weight(1f))
          }
        }
        Spacer(Modifier.height(12.dp))
        CardBox { MemberPlanCard(nav, c, lang) }
        Spacer(Modifier.height(12.dp))
        // 方案卡片（数据取自方案接口）
        SectionTitle(L.get("choosePlan", lang))
        CardBox {
          // The list gets the effective tier to mark the current plan, plus setters so that it can
          // raise the busy flag and open a pay order here.
          MemberPlanList(plans, effectiveTier, c, lang, manualPay, nav, scope, { payLoading = it }, { payOrder = it })
        }
        Spacer(Modifier.height(20.dp))
      }
    }
  }
  }
  // Drawn whenever an order exists, independent of which view the `when` shows.
  payOrder?.let { o ->
    PayHost(lang, o, { payOrder = null }, {
      // 支付完成：关闭收银台并重新加载会员数据
      payOrder = null
      // Re-triggers the effect above, so the tier, points and counts reflect the completed
      // payment.
      retry++
    })
  }
}

/** 游客视图：大盘榜单、会员权益与体验入口 */
@Composable private fun GuestMemberScreen(nav: Nav, lang: String, plans: List<JSONObject>) {
  val c = MaterialTheme.colorScheme
  val C = LocalAppConf.current
  val scope = rememberCoroutineScope()
  // 2 keeps the button red with failure text until the next attempt sets it back to 1.
  var demoState by remember { mutableStateOf(0) }  // 0 未尝试 1 进行中 2 失败
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
    CardBox(title = L.get("marketBoard", lang) + " · " + L.get("positive", lang)) {
      // Shows at most the first three entries for "CN"; a missing key gives an empty list rather
      // than a crash.
      StockList((Tip.spots["CN"] ?: emptyList()).take(3), lang, { nav.detail(it.code, it.name, it.market, it.price, it.pct) }, trailing = { s -> KvView(L.get("sigSwitchPct", lang), wrapContent = true) {
        Text(s.pctText, color = colorBySign(s.pct), fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.End)
      } })
    }
    Spacer(Modifier.height(12.dp))
    CardBox(title = L.get("memberHead",lang)+" 1") {
      Column(Modifier.padding(vertical = 4.dp)) {
        Text(L.get("private",lang), color = c.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        // Perks come as one string joined by "、"; empty pieces, such as from a trailing separator,
        // are dropped.
        C.memberPerks.split("、").filter { it.isNotEmpty() }.forEach {
          Text("✓  $it", color = c.onSurface, fontSize = 13.sp, lineHeight = 23.sp, modifier = Modifier.padding(vertical = 2.dp))
        }
      }
    }
    if (C.showDemo) {
      Spacer(Modifier.height(12.dp))
      CardBox(title = L.get("experienceDemo", lang)) {
        // 体验账户登录
        NativeBtn(L.get(when (demoState) {1 -> "demoBusy"; 2 -> "demoFail"; else -> "demoGo"}, lang),
          radius = 12.dp, busy = demoState == 1,
          tint = if (demoState == 2) c.error else MaterialTheme.colorScheme.primary,
          modifier = Modifier.fillMaxWidth()) {
          scope.launch {
            // Set before switching threads, so the button shows busy for the whole login call.
            demoState = 1
            val ok = withContext(Dispatchers.IO) { S.loginDemo() }
            // Success resets the state before switching tabs, so returning to this screen shows
            // the normal button again.
            demoState = if (ok) 0 else 2
            if (ok) nav.tab(MainTab.Account)
          }
        }
      }
    }
  }
}


@Composable
fun SignalsScreen(nav: Nav, lang:String, appVer:Int) {
  val c = MaterialTheme.colorScheme
  val C = LocalAppConf.current
  // 模式持久化到 prefs（键 "signalsMode"），未设置时取配置的默认模式
  var mode by remember { mutableStateOf(getPrefStr("signalsMode").ifEmpty { C.defaultSignalMode }) }
  // Also runs on first composition, which writes the default mode into prefs when none was stored.
  LaunchedEffect(mode) { setPrefStr("signalsMode", mode) }
  var payload by remember { mutableStateOf<JSONObject?>(null) }
  var loading by remember { mutableStateOf(true) }
  var retry by remember { mutableStateOf(0) }
  LaunchedEffect(lang, retry, appVer) {
    loading = true
    // A null result falls through to the failure box, whose retry bumps the counter and re-runs
    // this effect.
    payload = withContext(Dispatchers.IO) { S.signalsRaw }
    loading = false
  }
  when {
    loading -> LoadingBox(L.get("loading", lang))
    payload == null -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ }
    else -> SignalsPanel(nav = nav, win = 500, mode = mode, lang = lang, appVer = appVer, analytics = true,
      modifier = Modifier.fillMaxSize(),
      onMode = { if (it != mode) mode = it })
  }
}
