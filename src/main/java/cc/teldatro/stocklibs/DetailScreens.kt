/*
 * Builds two screens from JSON fetched off the main thread: a membership page and a signals page.
 * On the membership page, a LaunchedEffect loads the account and the plan list into remembered
 * state and a `when` picks one view: loading, guest, failure or member. Bumping the `retry`
 * counter restarts that effect, both from the failure box and after a payment completes. The
 * signals page reads a payload the same way and keeps the chosen mode in prefs.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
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
  val plansState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
  var plans by plansState
  // Stays 0 until the first response arrives, so only a real 401 routes to the guest view.
  var accountStatus by remember { mutableStateOf(0) }
  val payLoadingState = remember { mutableStateOf(false) }
  var payLoading by payLoadingState
  var loading by remember { mutableStateOf(true) }
  var retry by remember { mutableStateOf(0) }
  val payOrderState = remember { mutableStateOf<PayOrder?>(null) }
  var payOrder by payOrderState   // in-app 自定义收银台
  // Re-runs whenever the language, app version or `retry` changes, so incrementing `retry` is how
  // a reload is forced.
  LaunchedEffect(lang, retry, appVer) {
    loading = true
    // 后台线程同时取账户与方案，返回 (账户, 方案) 两个响应
    val r = loadMemberAndPlans(lang)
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
          PlanListContent(plansState, effectiveTier, c, lang, manualPay, nav, scope, payLoadingState, payOrderState)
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
@Composable private fun GuestMemberBoard(nav: Nav, lang: String, plans: List<JSONObject>) {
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

/*
 * Shows a points screen: the balance and history are fetched off the main thread, then a header
 * with the balance and a recharge button is drawn above a scrollable card of entries with signed,
 * colour-coded amounts. The results, the loading flag and the effect key are remembered values, so
 * they survive recomposition. The loading and empty states take the space left below in the
 * column.
 */
// ─────────────────────────── points ───────────────────────────
@Composable
fun PointsScreen(nav: Nav, lang: String) {
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var balance by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    // The effect below is keyed on this value, so changing it runs the fetch again even when the
    // language stays the same.
    var refreshKey by remember { mutableStateOf(0) }
    // Compose cancels a running effect and starts it again when lang or refreshKey changes.
    // Setting loading first makes a refetch show the spinner instead of the old data.
    LaunchedEffect(lang, refreshKey) {
        loading = true
        // The request runs on the IO dispatcher. The state writes after it run back in the
        // effect's own context.
        val r = withContext(Dispatchers.IO) { fetchPoints(lang) }
        rows = items(r.json)
        // A missing "balance" object gives 0 through the elvis operator. A missing "points" key
        // also gives 0, because that is optInt's default.
        balance = r.json?.optJSONObject("balance")?.optInt("points") ?: 0
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) lets the loading box fill the column's remaining height. run groups the else
        // branch's composables into one block.
        if (loading) Box(Modifier.weight(1f)) { LoadingBox(L.get("loading", lang)) } else run {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(balance.toString(), fontSize = 28.sp, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text(L.get("pointsBalance", lang), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(bottom = 4.dp))
                Spacer(Modifier.weight(1f))
                Button(onClick = { nav.push(Page.Recharge) }) {
                    Text(L.get("rechargeNow", lang), fontSize = 13.sp)
                }
            }
            // An empty history still shows the balance header, with the empty message filling the
            // space beneath it.
            if (rows.isEmpty()) Box(Modifier.weight(1f)) { StateBox(L.get("empty", lang)) } else run {
                // The weight is applied before verticalScroll, so the list is held to the height
                // left under the header and scrolls inside it.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    CardBox {
                        // The index check draws a divider only between rows, never above the first
                        // one.
                        rows.forEachIndexed { index, item ->
                            if (index > 0) ThinDivider()
                            Row(
                                Modifier.fillMaxWidth().padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.optString("title"), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
                                    Text(item.optString("time"), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                val amount = item.optInt("amount")
                                // A zero amount counts as non-negative and is shown in the up
                                // colour.
                                val color = if (amount >= 0) LocalStockColors.current.up else LocalStockColors.current.down
                                Text(fmtSigned(amount, 0), fontSize = 15.sp, fontWeight = FontWeight.Medium, color = color)
                            }
                        }
                    }
                    // This trailing space keeps the card's last row clear of the bottom edge when
                    // the list is scrolled to its end.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/*
 * Shows the orders as one card and lets the user pay an unpaid order or open its vouchers.
 * OrdersScreen loads rows on the IO dispatcher whenever the language or a refresh counter changes,
 * then shows a loading, empty or list view. OrdersRowsContent draws each row and, when Pay is
 * tapped, writes a PayOrder into shared state. While that state is non-null, OrdersScreen overlays
 * PayHost.
 */
@Composable
fun OrdersScreen(nav: Nav, lang: String) {
    val manualPay = LocalAppConf.current.manualPay
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Incremented after a payment so the list is loaded again.
    val counter = remember { mutableStateOf(0) }
    val order = remember { mutableStateOf<PayOrder?>(null) }
    // Keyed on both lang and counter, so a language switch or a finished payment restarts the
    // load, and a change of key cancels a load still running.
    LaunchedEffect(lang, counter.value) {
        loading.value = true
        val res = withContext(Dispatchers.IO) { ordersRequest(lang) }
        rows.value = items(res.json)
        loading.value = false
    }
    Column(Modifier.fillMaxSize()) {
        if (loading.value) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { LoadingBox(L.get("loading", lang)) }
        } else if (rows.value.isEmpty()) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { StateBox(L.get("empty", lang)) }
        } else {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                CardBox(Modifier.padding(top = 12.dp)) {
                    OrdersRowsContent(rows, lang, manualPay, nav, order)(this)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // The first callback only dismisses the dialog; the second also increments counter, which
    // re-runs the effect above and reloads the list.
    order.value?.let { PayHost(lang, it, { order.value = null }, { order.value = null; counter.value += 1 }) }
}
@Composable
private fun OrdersCardContent(rows: MutableState<List<JSONObject>>, lang: String, manualPay: Boolean, nav: Nav, order: MutableState<PayOrder?>) {
    rows.value.forEachIndexed { i, o ->
        ZList(o.stockTitle(), listOf(L("订单号", "No.") to o.orderid(), L("货币", "Ccy") to o.s("ccy"), L("份数", "Copies") to "${o.i("copies")}", L("总金额", "Total") to o.money("total"), L("已付", "Paid") to o.money("paid"), L("状态", "Status") to Format.status(o.i("status"), lang)), tail = { if (o.i("status") == 0 && manualPay) BtnSmall(if (Locale.isZh(lang)) "支付" else "Pay", Mint, Color.Black) { order.value = PayOrder(o.orderid(), o.optString("pay_url"), o.stockTitle(), o.money("total")) } else if (o.i("status") == 3) BtnSmall(L.get("vouchers", lang), MintLt, Mint) { nav.to("vouchers/${o.orderid()}") } })
        // Dividers go only between rows: with three rows, lines follow the first and second rows,
        // not the last.
        if (i < rows.value.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(Stroke))
    }
}

/*
 * Fetches one article from the app API by id and shows it as a scrollable page with a title, a
 * metadata line and the body text. AnnScreen remembers four pieces of state: the fetched JSON, a
 * loading flag, a failed flag and an attempt counter. A LaunchedEffect runs the request on the IO
 * dispatcher whenever id, lang or the counter changes, then sets the flags that choose between the
 * loading box, the retry box and the article column. Retry only increments the counter, which
 * restarts the effect.
 */
// ════════════════════════════════════════════════════════════════════
// 文章详情 — 按 id 拉取文章, 渲染标题、元信息与自动换行正文。
// ════════════════════════════════════════════════════════════════════

@Composable
fun AnnScreen(lang: String, id: String, code: String, title: String, name: String) {
    val cs = MaterialTheme.colorScheme
    var art by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Used as an effect key so that retry can start a fresh request even when id and lang are
    // unchanged.
    var attempt by remember { mutableStateOf(0) }
    // code and title are not keys, so changing only them does not trigger a new request.
    LaunchedEffect(id, lang, attempt) {
        // Reset first so that a retry shows the loading box again instead of the previous error.
        loading = true; failed = false
        val key = java.net.URLEncoder.encode(id, "UTF-8")
        val mq = if (code.isNotEmpty()) "&code=$code" else ""
        // Code and title are added only when non-empty; for example, id "a b" with both empty
        // gives "?id=a+b&lang=..." after URL encoding.
        val tq = if (title.isNotEmpty()) "&title=" + java.net.URLEncoder.encode(title, "UTF-8") else ""
        val r = withContext(Dispatchers.IO) { Api.get("/api/app/article?id=$key$mq$tq&lang=$lang") }
        // Any reply without ok set to true, including one with no JSON, counts as a failure and
        // clears the earlier article.
        art = if (r.json?.optBoolean("ok") == true) r.json else null
        failed = art == null
        loading = false
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            loading -> LoadingBox(L.get("loading", lang))
            failed || art == null -> StateBox(L.get("annFailed", lang), L.get("retry", lang)) { attempt += 1 }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // If the server title is missing or empty, the title passed in by the caller is
                // shown instead.
                Text(
                    text = art!!.optString("title").ifEmpty { title },
                    color = cs.onBackground,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                // Empty parts are dropped before joining, so name "X" with only a date "D" gives
                // "X · D" with no stray separator.
                val meta = listOfNotNull(
                    name.takeIf { it.isNotEmpty() },
                    art!!.optString("date").takeIf { it.isNotEmpty() },
                    art!!.optString("source").takeIf { it.isNotEmpty() }
                ).joinToString(" · ")
                Text(meta, color = cs.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.height(14.dp))
                Text(
                    text = art!!.optString("body"),
                    color = cs.onSurface,
                    fontSize = 15.sp,
                    lineHeight = 25.sp
                )
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/*
 * Two Compose detail screens that each load a list in the background, pick one entry from it, and
 * show that entry as a scrollable column of title, metadata line and body. Each keeps two pieces
 * of remembered state: the selected JSONObject and a loading flag. A LaunchedEffect fills both,
 * and a when block switches between a loading box, a failure box when no entry was picked, and the
 * content. AnnScreen picks an announcement by publication date and shows it inside the shared
 * Screen scaffold with a back button. NewsScreen picks a news item by id and draws its Box
 * directly.
 */
// ════════════════════════════════════════════════════════════════
//  公告正文
// ════════════════════════════════════════════════════════════════
@Composable
fun AnnScreen(lang: String, code: String, date: String) {
    var item by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    // The effect reruns only when code or lang change. The fetch and the writes to item and
    // loading both run inside the IO context.
    LaunchedEffect(code, lang) {
        withContext(Dispatchers.IO) {
            val res = Company.offset(Api.APPID, Company.field(code, ""), lang)
            val arr = items(res.json)
            // 按发布日期（precise_date）匹配目标公告，取不到再退到第一条
            val found = arr.firstOrNull { it.optString("precise_date") == date }
                ?: arr.firstOrNull()
            // If arr is empty, found stays null and the failure box is shown. If several entries
            // share the date, the first one in list order wins.
            item = found
            loading = false
        }
    }
    Screen(
        title = L.get("annDetailTitle", lang),
        lang = lang, code = null, showBack = true, onSearch = null,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when {
                loading -> LoadingBox(L.get("loading", lang))
                item == null -> StateBox(L.get("loadFail", lang), null, null)
                else -> {
                    // item cannot be null here because the previous branch already catches null.
                    val ann = item!!
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    ) {
                        Text(
                            ann.optString("title"),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(6.dp))
                        // 右上角属性：预估影响（星级）+ 公告类型（mpsdk）
                        val stars = ann.optInt("stars", 0)
                        // An empty mpsdk field is passed on as null rather than as an empty string
                        // before it is turned into a localized label.
                        val mpsdk = L.announcementMpsdk(ServerValues.mpsdk(ann.optString("mpsdk").ifEmpty { null }), lang)
                        // attrs drops any absent part. For example, stars of 3 with an empty mpsdk
                        // label gives just "3 ★", and stars of 0 leaves the rating out.
                        val attrs = listOf(stars.takeIf { it > 0 }?.let { "$it ★" }, mpsdk.ifEmpty { null })
                            .filterNotNull()
                        Row {
                            // weight(1f) gives the code and date all the remaining width, which
                            // pushes the attribute text to the right edge of the row.
                            Text(
                                listOf(code, date).joinToString("  ·  "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp, modifier = Modifier.weight(1f),
                            )
                            // When neither a rating nor a type label exists, the right-hand Text
                            // is not drawn at all.
                            if (attrs.isNotEmpty())
                                Text(
                                    attrs.joinToString(" · "),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                )
                        }
                        Spacer(Modifier.height(14.dp))
                        // A missing body is replaced by a localized placeholder rather than left
                        // blank.
                        Text(
                            ann.optString("body").ifEmpty { L.get("annNoBody", lang) },
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp, lineHeight = 24.sp,
                        )
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}

/*
 * Two Compose screens load news off the main thread and render it: NewsListScreen shows tappable
 * headlines that push Page.News with the item's id onto nav, and NewsScreen fetches that one
 * article. Each screen keeps a loading flag, its data and a retry counter in remembered state, and
 * a LaunchedEffect refetches whenever its keys change. The when branches are checked in order, so
 * the loading box always wins over the failure box while a fetch runs.
 */
// ─────────────────────────────────────────────────────────────
//  News list page
// ─────────────────────────────────────────────────────────────
@Composable
fun NewsListScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // The retry value is never read; bumping it only changes the effect key so the fetch runs
    // again.
    var retry by remember { mutableStateOf(0) }

    // Keyed on lang and retry, so switching language or tapping retry cancels any running fetch
    // and starts a fresh one.
    LaunchedEffect(lang, retry) {
        loading = true
        val r = withContext(Dispatchers.IO) { newsRequest(lang) }
        // Any response whose items() is empty ends up in the failure branch below, so an empty
        // feed looks the same as a failed load.
        rows = r.json.items(); loading = false
    }

    Box(Modifier.fillMaxSize()) {
        when {
            loading -> LoadingBox(L.get("loading", lang))
            rows.isEmpty() -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                CardBox(Modifier.padding(top = 12.dp)) {
                    // The divider is drawn only before rows after the first, so with three rows
                    // there are two dividers.
                    rows.forEachIndexed { i, e ->
                        if (i > 0) ThinDivider()
                        Column(
                            Modifier.fillMaxWidth()
                                .clickable { nav.push(Page.News(e.optString("id"))) }
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            Text(e.optString("title"), color = c.onSurface, fontSize = 14.sp,
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(4.dp))
                            Text(e.optString("time"), color = c.onSurfaceVariant, fontSize = 11.sp)
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────
//  News detail page
// ─────────────────────────────────────────────────────────────
@Composable
fun NewsScreen(id: String, lang: String) {
    val c = MaterialTheme.colorScheme
    var art by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var retry by remember { mutableStateOf(0) }

    // Keyed on id too, so reusing this composable for another article reloads instead of showing
    // the previous body.
    LaunchedEffect(id, lang, retry) {
        loading = true
        val r = withContext(Dispatchers.IO) { newsBodyRequest(id, lang) }
        // A null from firstDat leaves art null, which the when below turns into the retry box.
        art = r.firstDat(); loading = false
    }

    Box(Modifier.fillMaxSize()) {
        when {
            loading -> LoadingBox(L.get("loading", lang))
            art == null -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                // The !! calls rely on this branch being reached only after the null check on art
                // just above.
                Text(art!!.optString("title"), color = c.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(art!!.optString("time"), color = c.onSurfaceVariant, fontSize = 11.sp)
                Spacer(Modifier.height(14.dp))
                // Render the HTML body as plain text (paragraphs), keeping a native, themed look.
                Text(html(art!!.optString("content")), color = c.onSurface, fontSize = 14.sp,
                    lineHeight = 22.sp)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/*
 * Shows the points recharge packages fetched from the server and starts a purchase for the tapped
 * one. The package list reloads on the IO dispatcher whenever the language changes, and the screen
 * shows a loading box, a failure box or the list. A tap either opens the manual payment path or
 * launches rechargePurchase, which reports progress through payLoading and hands back a pendingOrder
 * that opens the PayHost overlay until it is closed or paid.
 */
// ===================== 积分充值（服务端套餐）=====================

@Composable
fun RechargeScreen(nav: Nav, lang: String) {
    // Only the up colour is used, for the bonus line.
    val b = LocalStockColors.current
    // This config flag picks the purchase path for every row.
    val manualPay = LocalAppConf.current.manualPay
    val scope = rememberCoroutineScope()
    var pkgs by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    val payLoadingState = remember { mutableStateOf(false) }
    var payLoading by payLoadingState
    val pendingState = remember { mutableStateOf<PayOrder?>(null) }
    var pendingOrder by pendingState
    // Keyed on lang, so a language switch sets loading again and refetches the packages.
    LaunchedEffect(lang) {
        loading = true; val r = withContext(Dispatchers.IO) { fetchRechargePackages() }
        // A failed or empty response gives an empty list, which shows the loadFail box.
        pkgs = items(r.json, "packages"); loading = false
    }
    Box(modifier = Modifier.fillMaxSize()) {
    when {
        loading -> LoadingBox(L.get("loading", lang))
        pkgs.isEmpty() -> StateBox(L.get("loadFail", lang))
        else -> Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // 在线支付提示
            Text(L.get("openPayHint", lang),
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp))
            CardBox {
                pkgs.forEachIndexed { i, p ->
                    if (i > 0) ThinDivider()
                    // Missing fields fall back to org.json defaults, which are 0 for optInt and
                    // NaN for optDouble.
                    val points = p.optInt("points"); val bonus = p.optInt("bonus"); val price = p.optDouble("price")
                    // Keyed on every captured value, so the click lambda is rebuilt only when one
                    // of them changes.
                    val onBuy: () -> Unit = remember(manualPay, nav, scope, points, lang, bonus, price) {
                        {
                            // The manual path never calls rechargePurchase, so payLoading and
                            // pendingOrder stay untouched.
                            if (manualPay) nav.manualPay()
                            else scope.launch { rechargePurchase(points, lang, bonus, price, nav, payLoadingState, pendingState) }
                        }
                    }
                    // Clicks are disabled while payLoading is true, so a second tap cannot start
                    // another order.
                    Row(modifier = Modifier.fillMaxWidth().clickable(enabled = !payLoading, onClick = onBuy).padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("$points ${L.get("pointsBalance", lang)}",
                                fontSize = 15.sp, fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.onSurface)
                            // The bonus line is shown only for a positive bonus.
                            if (bonus > 0) Text("+$bonus", fontSize = 11.sp, color = b.up)
                        }
                        // Zero decimals with half-up rounding, so a price of 29.5 shows as ¥30.
                        Text("¥%.0f".format(price),
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    }
    // 待付款订单浮层
    pendingOrder?.let { order ->
        PayHost(lang, order,
            { pendingOrder = null },
            { pendingOrder = null; nav.toast(L.get("payDone", lang)) })
    }
}

/*
 * Lets the user type a stock search, waits for typing to pause, runs quoteSearch on the IO
 * dispatcher and lists the results as rows that open a stock page through Nav.push. The remembered
 * query, rows and isSearching state link the text field, the LaunchedEffect keyed on query and the
 * when block that picks loading, hint, empty or list content. Two private helpers turn a quote
 * JSON object into a label and a colour.
 */
/**
 * Anything that is not a JSONObject, or whose "value" is missing or not numeric (optDouble gives
 * NaN), yields "—".
 */
private fun quoteLabel(quote: Any?): String {
    val obj = quote as? JSONObject ?: return "—"
    val sign = sign(obj)
    val value = obj.optDouble("value")
    if (value.isNaN()) return "—"
    return if (sign >= 0) fmt(value) else "-${fmt(value)}"
}

/**
 * A sign of 1 maps to Quote_Up, -1 to Quote_Down, and every other result, or a non-JSONObject, to
 * Quote_Flat.
 */
private fun quoteColor(quote: Any?): Color {
    val obj = quote as? JSONObject ?: return Quote_Flat
    return when (sign(obj)) {
        1 -> Quote_Up
        -1 -> Quote_Down
        else -> Quote_Flat
    }
}

@Composable
fun SearchScreen(nav: Nav, lang: String) {
    val scheme = MaterialTheme.colorScheme

    var query by remember { mutableStateOf("") }
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }

    // Each change to query cancels the running effect, so the delay acts as a debounce. Typing "a"
    // then "ab" within 320 ms cancels the "a" run during its delay, and only "ab" is searched.
    LaunchedEffect(query) {
        // Trimming means a whitespace-only query clears rows without any request.
        val q = query.trim()
        if (q.isEmpty()) {
            rows = emptyList()
            return@LaunchedEffect
        }
        // Debounce typing before querying
        delay(320)
        isSearching = true
        // If query changes while this call runs, the coroutine is cancelled before rows is
        // assigned, so stale results from an older query are not shown.
        val res = withContext(Dispatchers.IO) { quoteSearch(q, lang) }
        rows = res.json.items()
        isSearching = false
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            placeholder = { Text(L.get("searchHint", lang)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Search),
            singleLine = true,
        )

        // Branch order matters: the loading state wins even over a blank query, and the empty
        // message shows only for a non-blank query with no rows.
        when {
            isSearching -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                LoadingBox(L.get("loading", lang))
            }
            query.isBlank() -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                StateBox(L.get("searchHint", lang))
            }
            rows.isEmpty() -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                StateBox(L.get("empty", lang))
            }
            else -> Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                CardBox {
                    rows.forEachIndexed { index, row ->
                        if (index > 0) ThinDivider()
                        // Search rows show no trailing value, and the subtitle joins market and
                        // symbol with no separator, so market "X" and symbol "123" read "X123".
                        QuoteRow(
                            name = row.optString("name"),
                            sub = row.optString("market") + row.optString("symbol"),
                            value = "",
                            pct = null,
                            lang = lang,
                            onClick = {
                                nav.push(Page.Stock(row.optString("market"), row.optString("symbol"), row.optString("name")))
                            },
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text("", color = scheme.onSurfaceVariant)
    }
}

/** The member card's links: buy points, orders, redeem a code. */
@Composable
private fun ColumnScope.MemberPlanCard(nav: Nav, cs: ColorScheme, lang: String) {
  listOf("pointsRecharge" to Page.Recharge, "orders" to Page.Orders, "redeemCode" to Page.Redeem).forEachIndexed { i, (key, page) ->
    if (i > 0) ThinDivider()
    Row(Modifier.fillMaxWidth().clickable { nav.push(page) }.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(L.get(key, lang), color = cs.onSurface, fontSize = 15.sp, modifier = Modifier.weight(1f))
      Text("›", color = cs.onSurfaceVariant)
    }
  }
}
