/*
 * Runs the payment flow for an order. The Pay helper turns relative paths into absolute URLs,
 * opens a payment page in a Custom Tab and calls Api on the IO dispatcher for an order's status or
 * pay link. PayHost chooses what to show: the manual QR dialog when app config turns manual pay
 * on, an error dialog when the order has no URL, otherwise PayDialog. PayDialog moves through
 * ready, waiting, paid and pending; startPayment sets waiting or pending, and a LaunchedEffect
 * keyed on that state polls Pay.status until the order is paid or the tries run out.
 */
package cc.teldatro.stocklibs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 支付助手：查订单状态、取支付链接，并用 Chrome Custom Tabs 打开收银台。 */
object Pay {
    /**
     * A URL that starts with "http" (so "https" too) is returned unchanged; anything else is
     * appended to the fixed base, so "/pay/123" becomes base + "/pay/123". Callers must pass paths
     * that begin with "/", because nothing adds a separator.
     */
    fun abs(url: String): String =
        if (url.startsWith("http")) url else "https://quotes.example" + url

    /** 在 Custom Tab 打开支付 URL（相对路径补全域名），失败回退系统浏览器。 */
    fun open(ctx: Context, url: String): Boolean {
        // Resolved once here, so the Custom Tab and the browser fallback both open the same
        // absolute URL.
        val u = abs(url)
        return try {
            val intent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            // Needed because ctx may be a non-Activity context, and starting an activity from one
            // of those requires a new task.
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.launchUrl(ctx, Uri.parse(u))
            true
        } catch (_: Exception) {
            // Any exception, such as no app that can handle the intent, falls through to the
            // system browser, and that call's Boolean becomes the result.
            Updater.openInBrowser(ctx, u)
        }
    }

    /**
     * 查询一次订单状态；响应 ok 时返回响应 JSON，否则返回 null。
     */
    suspend fun status(orderNo: String): JSONObject? = withContext(Dispatchers.IO) {
        // The order number is URL-encoded, so characters such as '&' or spaces cannot break the
        // query string.
        val r = Api.get("/api/app/pay/status?no=${Uri.encode(orderNo)}")
        // Returns null both when there is no JSON body and when "ok" is false or missing; callers
        // then read "paid" from the object themselves.
        r.json?.takeIf { it.optBoolean("ok") }
    }

    /** 获取订单的支付跳转链接；订单号为空或请求失败时回退 fallback。 */
    suspend fun link(orderNo: String, fallback: String): String = withContext(Dispatchers.IO) {
        // With an empty order number there is nothing to look up, so no request is made.
        if (orderNo.isEmpty()) return@withContext fallback
        try {
            val r = Api.get("/api/app/pay/url?no=${Uri.encode(orderNo)}")
            // optString returns "" for a missing key, so a missing "url" leads to the fallback
            // just like an empty one.
            val u = r.json?.optString("url") ?: ""
            // All three must hold: an HTTP success, "ok": true in the body and a non-empty url. A
            // relative url from the server is made absolute here.
            if (r.ok && r.json?.optBoolean("ok") == true && u.isNotEmpty()) abs(u) else fallback
        } catch (_: Exception) {
            // Network or parse errors never reach the caller; it gets the fallback instead.
            fallback
        }
    }
}

// ─── Manual pay (WeChat QR) ───────────────────────────────────────────────────
//
// Manual-pay strings for every supported language, keyed by language, then text key.

private val MANUAL_PAY_TEXT: Map<String, Map<String, String>> = mapOf(
    "cn" to mapOf(
        "title" to "添加微信，人工开通",
        "sub" to "当前暂未开放在线支付。请扫码添加微信，联系站长购买或开通会员。",
        "scan" to "微信收款二维码", "close" to "关闭",
        "loadFail" to "二维码加载失败，请检查网络后重试"
    ),
    "tw" to mapOf(
        "title" to "加入微信，人工開通",
        "sub" to "目前暫未開放在線支付。請掃碼加入微信，聯絡站長購買或開通會員。",
        "scan" to "微信收款二維碼", "close" to "關閉",
        "loadFail" to "二維碼載入失敗，請檢查網路後重試"
    ),
    "jp" to mapOf(
        "title" to "WeChatを追加して手動で開通",
        "sub" to "現在オンライン決済は利用できません。QRコードを読み取り、WeChatで管理者に連絡して購入または会員開通を行ってください。",
        "scan" to "WeChat決済QRコード", "close" to "閉じる",
        "loadFail" to "QRコードを読み込めません。通信環境を確認して再試行してください"
    ),
    "en" to mapOf(
        "title" to "Add us on WeChat",
        "sub" to "Online payment is temporarily unavailable. Scan the QR code to add us on WeChat and arrange your purchase or membership manually.",
        "scan" to "WeChat payment QR code", "close" to "Close",
        "loadFail" to "Could not load the QR code. Check your connection and try again."
    ),
    "de" to mapOf(
        "title" to "Über WeChat kontaktieren",
        "sub" to "Die Online-Zahlung ist vorübergehend nicht verfügbar. Scannen Sie den QR-Code, um uns auf WeChat zu kontaktieren und den Kauf oder die Mitgliedschaft manuell zu regeln.",
        "scan" to "WeChat-Zahlungs-QR-Code", "close" to "Schließen",
        "loadFail" to "QR-Code konnte nicht geladen werden. Verbindung prüfen und erneut versuchen."
    ),
    "fr" to mapOf(
        "title" to "Nous contacter sur WeChat",
        "sub" to "Le paiement en ligne est temporairement indisponible. Scannez le QR code pour nous ajouter sur WeChat et finaliser votre achat ou abonnement.",
        "scan" to "QR code de paiement WeChat", "close" to "Fermer",
        "loadFail" to "Impossible de charger le QR code. Vérifiez la connexion et réessayez."
    ),
    "es" to mapOf(
        "title" to "Contáctanos por WeChat",
        "sub" to "El pago en línea no está disponible por el momento. Escanea el código QR para añadirnos en WeChat y gestionar tu compra o suscripción.",
        "scan" to "Código QR de pago de WeChat", "close" to "Cerrar",
        "loadFail" to "No se pudo cargar el código QR. Comprueba la conexión e inténtalo de nuevo."
    ),
    "ar" to mapOf(
        "title" to "أضفنا على WeChat",
        "sub" to "الدفع عبر الإنترنت غير متاح مؤقتًا. امسح رمز QR لإضافتنا على WeChat وترتيب الشراء أو العضوية يدويًا.",
        "scan" to "رمز QR للدفع عبر WeChat", "close" to "إغلاق",
        "loadFail" to "تعذر تحميل رمز QR. تحقق من الاتصال وحاول مرة أخرى."
    )
)

/**
 * An unknown language falls back to the "en" table, and an unknown key returns the key itself. For
 * example, ("kr", "title") gives "Add us on WeChat" and ("cn", "foo") gives "foo".
 */
internal fun manualPayText(lang: String, key: String): String =
    (MANUAL_PAY_TEXT[lang] ?: MANUAL_PAY_TEXT["en"]!!)[key] ?: key

/**
 * Manual-pay dialog: shows the QR image loaded from [qrUrl], with a loading
 * indicator while it loads and an error text if loading failed.
 */
@Composable
fun ManualPayDialog(lang: String, qrUrl: String, onClose: () -> Unit) {
    // Colour scheme is read once so the error and hint texts below use theme colours.
    val c = MaterialTheme.colorScheme
    // Keyed on qrUrl, so a new URL drops the old bitmap instead of showing a stale QR code.
    var bmp by remember(qrUrl) { mutableStateOf<Bitmap?>(null) }
    // Also keyed on qrUrl, so a previous failure does not carry over to a new URL.
    var failed by remember(qrUrl) { mutableStateOf(false) }
    // Restarts and cancels any load in progress whenever qrUrl changes.
    LaunchedEffect(qrUrl) {
        // Cleared first so the spinner, not the error, shows while loading.
        failed = false
        // The image download runs on IO; a null result from Api.image is treated as a failed load.
        bmp = withContext(Dispatchers.IO) { Api.image(qrUrl) }
        // Set only after the load finishes, so a failure shows only once loading has ended.
        failed = bmp == null
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { ManualPayCloseLabel(lang) }
        },
        title = { Text(manualPayText(lang, "title"), fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Copied into a local val so the delegated state can be smart-cast to non-null in
                // the when.
                val b = bmp
                when {
                    // The bitmap wins over the other two states; it is capped at 360dp high and
                    // scaled to fit.
                    b != null -> Image(
                        b.asImageBitmap(),
                        contentDescription = manualPayText(lang, "scan"),
                        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                        contentScale = ContentScale.Fit
                    )
                    // Shown only once a load has finished with no image; before that, the else
                    // branch shows the spinner.
                    failed -> Text(
                        manualPayText(lang, "loadFail"),
                        color = c.error, fontSize = 12.sp, textAlign = TextAlign.Center
                    )
                    else -> {
                        // The spinner with its 6dp spacer stands in for the image while loading.
                        CircularProgressIndicator(Modifier.size(26.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.height(6.dp))
                    }
                }
                // The instruction text is shown in every state, below the image, error or spinner.
                Spacer(Modifier.height(12.dp))
                Text(manualPayText(lang, "sub"), color = c.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
    )
}

/**
 * Online payment dialog. "Open payment" starts the payment via [startPayment];
 * while waiting it polls [Pay.status] every 3s (up to 60 tries) and shows a
 * success note when paid. [onPaid] fires 0.9s after the order is paid.
 */
@Composable
fun PayDialog(
    lang: String,
    title: String,
    amount: String,
    orderNo: String,
    payUrl: String,
    onDismiss: () -> Unit,
    onPaid: () -> Unit
) {
    // Theme colours are captured for the order details and status lines below.
    val c = MaterialTheme.colorScheme
    // The current context is passed to startPayment so Pay.open can launch the payment page.
    val ctx = LocalContext.current
    // Payment launches are tied to this composable's scope.
    val scope = rememberCoroutineScope()
    // "pending" means the page could not be opened or polling ended without payment; it offers a
    // retry.
    var state by remember { mutableStateOf("ready") } // ready | waiting | paid | pending
    // Counts finished polls; the waiting text shows tries * 3 seconds, so the fifth poll shows
    // "(15s)".
    var tries by remember { mutableStateOf(0) }

    // Step 1: open the payment page.
    fun openPayment() {
        // Runs from both ready and pending (retry). startPayment's callback moves state to waiting
        // or pending.
        scope.launch { startPayment(orderNo, payUrl, ctx, { state = it }) }
    }

    // Step 2: while waiting, poll the order status every 3s, up to 60 tries.
    LaunchedEffect(state, orderNo) {
        // Because state is a key, leaving waiting (Cancel sets ready) cancels this loop. With an
        // empty order number nothing polls, so the dialog stays waiting until cancelled.
        if (state != "waiting" || orderNo.isEmpty()) return@LaunchedEffect
        var i = 0
        var paid = false
        while (i < 60) {
            // The delay comes first, so the first check happens 3s after opening; 60 tries give
            // about 180s.
            delay(3000)
            i++
            tries = i
            val s = Pay.status(orderNo)
            // A null status (request not ok) counts as a try and is not an error; only "paid":
            // true ends the loop early.
            if (s != null && s.optBoolean("paid")) { paid = true; break }
        }
        // Setting state restarts this effect, which then returns at once because state is no
        // longer waiting.
        state = if (paid) "paid" else "pending"
    }

    // Paid: short pause, then notify the caller.
    if (state == "paid") {
        // Keyed on Unit, so it runs once each time the paid branch enters composition; onPaid
        // fires 900ms later.
        LaunchedEffect(Unit) {
            delay(900)
            onPaid()
        }
    }

    // Back press or tapping outside is ignored while waiting, but the Close button stays shown
    // then.
    AlertDialog(
        onDismissRequest = { if (state != "waiting") onDismiss() },
        confirmButton = {
            when (state) {
                "waiting" -> TextButton(onClick = { state = "ready" }) { PayWaitingCancelLabel(lang) }
                "ready" -> Button(onClick = { openPayment() }) { PayOpenLabel(lang) }
                "paid" -> TextButton(onClick = onPaid) { PayDoneLabel(lang) }
                else -> Button(onClick = { openPayment() }) { PayOpenRetryLabel(lang) }
            }
        },
        dismissButton = {
            if (state != "paid") TextButton(onClick = onDismiss) { PayCloseLabel(lang) }
        },
        title = { Text(L.get("payTitle", lang)) },
        text = {
            Column {
                // Order title, amount and number are always shown above the status line.
                Text(title, color = c.onSurface, fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                Text(amount, color = c.primary, fontSize = 20.sp)
                Spacer(Modifier.height(6.dp))
                Text(
                    "${L.get("payOrderNo", lang)} $orderNo",
                    color = c.onSurfaceVariant,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(12.dp))
                // The status line follows the same four states as the confirm button.
                when (state) {
                    "waiting" -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "${L.get("payWaiting", lang)} (${tries * 3}s)",
                            color = c.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                    "ready" -> Text(
                        L.get("openPayHint", lang),
                        color = c.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                    "paid" -> Text(
                        L.get("payDone", lang),
                        color = c.primary,
                        fontSize = 14.sp
                    )
                    else -> Text(
                        L.get("payNotDone", lang),
                        color = c.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
        }
    )
}

/** Build a [PayOrder] from an `order` JSON object; `title`/`amount` come from the caller. */
fun payOrderOf(order: JSONObject, title: String, amount: String): PayOrder {
    // Prefers "order_no" and falls back to "pay_order_no"; if both are missing, the order number
    // is "".
    val no = order.optString("order_no").ifEmpty { order.optString("pay_order_no") }
    // A missing pay_url stays "" (no base prefix), which PayHost treats as having no payable URL.
    val payUrl = order.optString("pay_url")
    return PayOrder(
        no = no,
        url = if (payUrl.isEmpty()) "" else Pay.abs(payUrl),
        title = title,
        amount = amount
    )
}

/**
 * Renders the pending payment: the manual-pay dialog when [LocalAppConf] has
 * manual pay on, an error dialog when the order has no url, else the online
 * [PayDialog]. Renders nothing when [order] is null.
 */
@Composable
fun PayHost(lang: String, order: PayOrder?, onClose: () -> Unit, onPaid: () -> Unit) {
    // A null order renders nothing, which is how the caller hides the host.
    val o = order ?: return
    val conf = LocalAppConf.current
    // Manual pay takes priority over the order's own URL and uses the QR URL from app config.
    if (conf.manualPay) {
        ManualPayDialog(lang, conf.manualQr, onClose)
        return
    }
    // An order without a URL cannot be paid online, so the generic load-failure text is shown.
    if (o.url.isEmpty()) {
        // No payable url: show an error dialog.
        AlertDialog(
            onDismissRequest = onClose,
            confirmButton = { TextButton(onClick = onClose) { PayHostCloseLabel(lang) } },
            title = { Text(L.get("payTitle", lang)) },
            text = { Text(L.get("loadFail", lang), fontSize = 13.sp) }
        )
        // Returns so PayDialog is not also shown on top of the error dialog.
        return
    }
    // onClose is used as PayDialog's dismiss handler.
    PayDialog(lang, o.title, o.amount, o.no, o.url, onClose, onPaid)
}

/** Opens the order's pay page (the server's link for it, else payUrl); then waits for the payment. */
private suspend fun startPayment(orderNo: String, payUrl: String, ctx: Context, setState: (String) -> Unit) {
    // Uses the server link when one is available, otherwise the order's payUrl.
    val url = Pay.link(orderNo, payUrl)
    // Waiting starts polling in PayDialog; pending shows the retry button.
    setState(if (Pay.open(ctx, url)) "waiting" else "pending")
}

/**
 * These labels are RowScope extensions because button content lambdas run in a RowScope.
 */
@Composable private fun RowScope.ManualPayCloseLabel(lang: String) = Text(manualPayText(lang, "close"))
@Composable private fun RowScope.PayWaitingCancelLabel(lang: String) = Text(L.get("cancel", lang))
@Composable private fun RowScope.PayOpenLabel(lang: String) = Text(L.get("orderPay", lang))
@Composable private fun RowScope.PayDoneLabel(lang: String) = Text(L.get("done", lang))
@Composable private fun RowScope.PayOpenRetryLabel(lang: String) = Text(L.get("retry", lang))
@Composable private fun RowScope.PayCloseLabel(lang: String) = Text(L.get("close", lang))
@Composable private fun RowScope.PayHostCloseLabel(lang: String) = Text(L.get("close", lang))
