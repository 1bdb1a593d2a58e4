/*
 * Users, sign-in and app-level endpoints of the StockLibs server stand-in (see StubServer.kt):
 * config, the update manifest and its APK, realtime tickets, the sign-in stand-in (SMS codes are
 * written to the stand-in's log, not sent) and the images it serves. Everything lives in memory.
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Random
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONObject

class User(val id: Int, val phone: String, var password: String, var nickname: String) {
    var tier = "free"; var daysLeft = 0; var points = 0; var avatar = ""
    val watch = mutableListOf<Stock>()
    val ledger = mutableListOf<JSONObject>()
    val messages = mutableListOf<JSONObject>()
    val orders = mutableListOf<JSONObject>()
    /** Codes of the formulas this user has favorited and liked (the app only lists them). */
    val favorites = mutableListOf<String>()
    val likes = mutableListOf<String>()
}

object Accounts {
    val users = mutableMapOf<String, User>()
    val tokens = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, String>()
    private val rnd = Random(11)
    val files = mutableMapOf<String, Pair<ByteArray, String>>()

    fun userOf(token: String?): User? = token?.let { tokens[it] }

    /** A new signed-in session for the user. */
    fun tokenFor(u: User): String = UUID.randomUUID().toString().also { tokens[it] = u }

    private fun phoneOf(b: JSONObject) = b.optString("phone").removePrefix("+86").filter { it.isDigit() }

    private fun takeCode(phone: String, scene: String, code: String): Boolean =
        code.isNotEmpty() && codes["$phone/$scene"] == code.trim() && codes.remove("$phone/$scene") != null

    /** A solid placeholder image (one shape in one colour) as PNG. */
    fun png(color: Color, w: Int = 160, h: Int = 160): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { this.color = Color.WHITE; fillRect(0, 0, w, h); this.color = color; fillRect(w / 8, h / 8, w * 3 / 4, h * 3 / 4); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private var orderSeq = 1000

    fun addPoints(u: User, amount: Int, title: String) {
        u.points += amount
        u.ledger.add(0, obj("title" to title, "time" to Market.asof().take(16), "amount" to amount))
    }

    /** A cash order for what it buys (what.kind: points, membership or formula); it stays unpaid. */
    fun order(u: User, title: String, cny: Double, what: JSONObject): JSONObject {
        val no = "SO${orderSeq++}"
        val o = obj("order_no" to no, "title" to title, "status" to "unpaid", "status_text" to "待支付", "time" to Market.asof().take(16),
            "amount" to Math.round(cny * 100), "pay_url" to "${StubServer.base}/pay/$no", "what" to what, "settled" to false)
        u.orders.add(0, o)
        return obj("ok" to true, "order_no" to no, "pay_order_no" to no, "pay_url" to o.getString("pay_url"))
    }

    /** An order marked paid (only tests do that: the payment stand-in answers unpaid) is credited once. */
    private fun settle(u: User, o: JSONObject) {
        if (o.optString("status") != "paid" || o.optBoolean("settled")) return
        o.put("settled", true).put("status_text", "已支付").remove("pay_url")
        val w = o.getJSONObject("what")
        when (w.getString("kind")) {
            "points" -> addPoints(u, w.getInt("points"), o.getString("title"))
            "membership" -> { u.tier = w.getString("tier"); u.daysLeft += w.getInt("days") }
            "formula" -> Formulas.byCode(w.getString("code"))?.let { Formulas.subscribe(u, it, w.getInt("days")) }
        }
    }

    fun findOrder(no: String): Pair<User, JSONObject>? =
        users.values.firstNotNullOfOrNull { u -> u.orders.firstOrNull { it.getString("order_no") == no }?.let { u to it } }

    private val plans = listOf(Triple("pro", "Pro", 29.0 to 299.0), Triple("svip", "SVIP", 59.0 to 599.0))
    private val packages = listOf(Triple(100, 0, 10.0), Triple(500, 50, 50.0), Triple(1000, 150, 100.0))

    fun routes() {
        files["/img/pay-qr.png"] = png(Color(0x1AAD19)) to "image/png"
        val apk = "/dl/app/android/stocklibs-2.10.61-native.apk"
        files[apk] = "stand-in APK".toByteArray() to "application/vnd.android.package-archive"
        for (p in files.keys.toList()) StubServer.route("GET", p) { r -> files[r.path]?.let { (b, t) -> bytes(b, t) } ?: notFound() }

        StubServer.route("GET", "/api/app/config") { r ->
            val labels = mapOf("cn" to listOf("首页", "行情", "策略", "自选", "我的"), "tw" to listOf("首頁", "行情", "策略", "自選", "我的"),
                "jp" to listOf("ホーム", "相場", "戦略", "ウォッチ", "マイページ"), "en" to listOf("Home", "Quotes", "Strategies", "Watchlist", "Me"),
                "de" to listOf("Start", "Kurse", "Strategien", "Watchlist", "Ich"), "fr" to listOf("Accueil", "Cours", "Stratégies", "Favoris", "Moi"),
                "es" to listOf("Inicio", "Cotizaciones", "Estrategias", "Seguimiento", "Yo"), "ar" to listOf("الرئيسية", "الأسعار", "الاستراتيجيات", "المتابعة", "أنا"))[r.lang]
            val tabs = listOf("home" to "home", "quotes" to "chart", "market" to "bag", "watch" to "star", "mine" to "user")
                .mapIndexed { i, (id, icon) -> obj("id" to id, "label" to (labels?.get(i) ?: ""), "icon" to icon) }
            ok("config" to obj("tabs" to arr(tabs), "center_style" to "raise",
                "sizes" to obj("list" to 20, "market" to 30, "home_rows" to 8),
                "manual_pay" to obj("enabled" to false, "qr_url" to StubServer.base + "/img/pay-qr.png")))
        }
        StubServer.route("GET", "/dl/app/android/version.json") { _ ->
            ok("versionCode" to 73, "versionName" to "2.10.61-native", "url" to StubServer.base + apk,
                "notes_json" to obj("cn" to "修复已知问题，行情更流畅。", "en" to "Fixes and smoother quotes."), "notes" to "Fixes and smoother quotes.")
        }
        StubServer.route("POST", "/api/app/rt-ticket") { _ ->
            val t = UUID.randomUUID().toString(); Hub.tickets += t
            ok("url" to StubServer.base.replace("http://", "ws://") + "/realtime", "token" to t)
        }

        // —— account, profile, messages ——
        fun acc(u: User) = obj("user" to obj("nickname" to u.nickname, "username" to u.phone, "avatar" to u.avatar),
            "membership" to obj("tier" to u.tier, "active" to (u.tier != "free"), "days_left" to u.daysLeft,
                "expires_at" to if (u.daysLeft > 0) java.time.LocalDate.now().plusDays(u.daysLeft.toLong()).toString() else ""),
            "points" to obj("balance" to u.points, "cny" to u.points / 10.0),
            "counts" to obj("watchlist" to u.watch.size, "formulas" to Formulas.all.count { it.owner == u }))
        StubServer.route("GET", "/api/app/account") { r -> r.user?.let { json(acc(it).put("ok", true)) } ?: needLogin() }
        StubServer.route("GET", "/api/account") { r -> r.user?.let { json(acc(it).put("ok", true)) } ?: needLogin() }
        StubServer.route("GET", "/api/account/plans") { _ ->
            ok("plans" to arr(plans.map { (t, n, p) -> obj("tier" to t, "name" to n, "price_month" to p.first, "price_year" to p.second,
                "features" to arr(listOf("all formulas", "unlimited screens"))) }))
        }
        StubServer.route("POST", "/api/app/profile") { r ->
            val u = r.user ?: return@route needLogin(); val n = r.body.optString("nickname").trim()
            if (n.isEmpty() || n.length > 20) fail("nickname must have 1 to 20 characters") else { u.nickname = n; ok("message" to "") }
        }
        StubServer.route("POST", "/api/app/password") { r ->
            val u = r.user ?: return@route needLogin(); val b = r.body; val p = b.optString("new_password")
            when {
                b.optString("old_password") != u.password -> fail("the current password is wrong")
                p.length < 6 -> fail("password too short")
                p != b.optString("new_password2") -> fail("the new passwords differ")
                else -> { u.password = p; ok("message" to "") }
            }
        }
        StubServer.route("POST", "/api/app/avatar") { r ->
            val u = r.user ?: return@route needLogin(); val d = r.body.optString("avatar_data")
            val raw = runCatching { java.util.Base64.getDecoder().decode(d.substringAfter("base64,")) }.getOrNull()
            if (!d.startsWith("data:image/") || raw == null || raw.isEmpty()) return@route fail("not an image")
            val path = "/img/avatar/${u.id}-${files.size}.jpg"
            files[path] = raw to "image/jpeg"; u.avatar = path
            StubServer.route("GET", path) { _ -> bytes(raw, "image/jpeg") }
            ok("avatar" to path, "message" to "")
        }
        StubServer.route("POST", "/api/app/redeem") { r -> r.user ?: return@route needLogin(); fail("this code is not valid") }
        StubServer.route("GET", "/api/app/messages") { r ->
            val u = r.user ?: return@route needLogin()
            ok("items" to arr(u.messages), "unread" to u.messages.count { !it.optBoolean("read") })
        }
        StubServer.route("POST", "/api/app/messages/read") { r ->
            val u = r.user ?: return@route needLogin()
            u.messages.filter { r.body.optInt("all") == 1 || it.optInt("id") == r.body.optInt("id") }.forEach { it.put("read", true) }; ok()
        }

        // —— points, membership, orders, payment ——
        StubServer.route("GET", "/api/app/points") { r ->
            val u = r.user ?: return@route needLogin()
            ok("items" to arr(u.ledger.take(r.int("limit", 50))), "balance" to obj("points" to u.points))
        }
        StubServer.route("GET", "/api/app/points/packages") { _ ->
            ok("packages" to arr(packages.map { (p, b, c) -> obj("points" to p, "bonus" to b, "price" to c) }))
        }
        StubServer.route("POST", "/api/app/points/recharge") { r ->
            val u = r.user ?: return@route needLogin()
            val (p, b, c) = packages.firstOrNull { it.first == r.body.optInt("package") } ?: return@route fail("no such package")
            json(order(u, "$p 积分", c, obj("kind" to "points", "points" to p + b)))
        }
        StubServer.route("POST", "/api/app/membership/checkout") { r ->
            val u = r.user ?: return@route needLogin()
            val (t, n, p) = plans.firstOrNull { it.first == r.body.optString("plan") } ?: return@route fail("no such plan")
            val year = r.body.optString("cycle") == "year"
            json(order(u, "$n ${if (year) "年付" else "月付"}", if (year) p.second else p.first, obj("kind" to "membership", "tier" to t, "days" to if (year) 365 else 30)))
        }
        StubServer.route("GET", "/api/app/orders") { r ->
            val u = r.user ?: return@route needLogin(); u.orders.forEach { settle(u, it) }
            ok("items" to arr(u.orders.take(r.int("limit", 50))))
        }
        StubServer.route("GET", "/api/app/pay/url") { r -> findOrder(r.q("no"))?.let { (_, o) -> ok("url" to o.getString("pay_url")) } ?: fail("no such order", 404) }
        StubServer.route("GET", "/api/app/pay/status") { r ->
            val (u, o) = findOrder(r.q("no")) ?: return@route fail("no such order", 404)
            settle(u, o); ok("paid" to (o.optString("status") == "paid"))
        }

        // —— sign-in stand-in ——
        StubServer.route("POST", "/api/auth/send-code") { r ->
            val phone = phoneOf(r.body); val scene = r.body.optString("scene")
            val exists = phone in users
            when {
                phone.length != 11 -> fail("phone number must have 11 digits")
                scene == "register" && exists -> fail("this number is already registered")
                scene in setOf("login", "reset") && !exists -> fail("no account for this number; please register")
                scene !in setOf("login", "register", "reset") -> fail("unknown scene")
                else -> {
                    val code = "%06d".format(rnd.nextInt(1_000_000)); codes["$phone/$scene"] = code
                    StubServer.say("sms to $phone ($scene): code $code"); ok("message" to "")
                }
            }
        }
        StubServer.route("POST", "/api/auth/register") { r ->
            val phone = phoneOf(r.body); val pwd = r.body.optString("password")
            when {
                phone in users -> fail("this number is already registered")
                pwd.length < 6 -> fail("password too short")
                !takeCode(phone, "register", r.body.optString("code")) -> fail("wrong or expired code")
                else -> {
                    val u = User(users.size + 1, phone, pwd, r.body.optString("nickname").ifBlank { "用户" + phone.takeLast(4) })
                    users[phone] = u
                    u.messages += obj("id" to 1, "read" to false, "title" to "欢迎使用 StockLibs", "at" to Market.asof(), "body" to "Welcome, ${u.nickname}.")
                    ok("message" to "")
                }
            }
        }
        StubServer.route("POST", "/api/auth/login-code") { r ->
            val u = users[phoneOf(r.body)]
            if (u == null) fail("no account for this number; please register")
            else if (!takeCode(u.phone, "login", r.body.optString("code"))) fail("wrong or expired code")
            else ok("token" to tokenFor(u))
        }
        StubServer.route("POST", "/api/auth/login-password") { r ->
            val u = users[phoneOf(r.body)]
            if (u == null || u.password != r.body.optString("password")) fail("wrong phone number or password") else ok("token" to tokenFor(u))
        }
        StubServer.route("POST", "/api/auth/reset-password") { r ->
            val u = users[phoneOf(r.body)]; val pwd = r.body.optString("newPassword")
            when {
                u == null -> fail("no account for this number")
                pwd.length < 6 -> fail("password too short")
                !takeCode(u.phone, "reset", r.body.optString("code")) -> fail("wrong or expired code")
                else -> { u.password = pwd; tokens.values.removeIf { it === u }; ok("message" to "") }
            }
        }
    }
}
