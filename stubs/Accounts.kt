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

    fun routes() {
        files["/img/pay-qr.png"] = png(Color(0x1AAD19)) to "image/png"
        val apk = "/dl/app/android/stocklibs-2.10.61-native.apk"
        files[apk] = "stand-in APK".toByteArray() to "application/vnd.android.package-archive"
        for (p in files.keys.toList()) StubServer.route("GET", p) { r -> files[r.path]?.let { (b, t) -> bytes(b, t) } ?: notFound() }

        StubServer.route("GET", "/api/app/config") { r ->
            val labels = mapOf("cn" to listOf("首页", "行情", "策略", "自选", "我的"), "en" to listOf("Home", "Quotes", "Strategies", "Watchlist", "Me"))[r.lang]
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
