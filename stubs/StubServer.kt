/*
 * Stand-in for the StockLibs server, which can't be had here: one in-process server on 127.0.0.1
 * (OkHttp's mockwebserver with a Dispatcher) for the REST API, the realtime WebSocket and the
 * images and files the app fetches. Tests and the README's start command run it and point the
 * app at it through the system property stocklibs.base. Answers are computed from the data made
 * at start (Market, seeded) and from what the requests change (Accounts and the other areas);
 * anything that pays or unlocks stays unpaid.
 */
package stubs

import java.net.URLDecoder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** One request as the handlers see it. */
class Req(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject, val token: String?) {
    fun q(k: String, def: String = "") = query[k] ?: def
    fun int(k: String, def: Int) = query[k]?.toIntOrNull() ?: def
    val lang get() = query["lang"] ?: body.optString("lang", "cn")
    /** The signed-in user, or null when the token is missing or unknown. */
    val user get() = Accounts.userOf(token)
}

typealias Handler = (Req) -> MockResponse

object StubServer {
    private val routes = java.util.concurrent.ConcurrentHashMap<String, Handler>()
    private var server: MockWebServer? = null
    /** Where the app should point: http://127.0.0.1:port */
    lateinit var base: String; private set
    /** What the stand-in "sends" (sign-in codes, verification codes): its log. */
    val log = mutableListOf<String>()

    fun route(method: String, path: String, h: Handler) { routes["$method $path"] = h }

    /** Starts once per class loader and sets stocklibs.base; returns the base URL. */
    @Synchronized fun start(seed: Long = 7): String {
        server?.let { return base }
        Market.build(seed)
        marketRoutes(); Accounts.routes(); Formulas.routes(); Sims.routes()
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        s.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        server = s
        base = "http://127.0.0.1:${s.port}"
        System.setProperty("stocklibs.base", base)
        Market.startTicker()
        return base
    }

    fun say(line: String) { synchronized(log) { log += line }; println("[stub] $line") }

    /** One request at a time: the handlers and the ticker share the stand-in's state. */
    @Synchronized private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return notFound()
        val query = url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
        val text = r.body.readUtf8()
        val body = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val req = Req(r.method ?: "GET", url.encodedPath.let { URLDecoder.decode(it, "UTF-8") }, query, body, token ?: query["token"])
        if (req.path == "/realtime") return Hub.upgrade(req)
        if (req.path.startsWith("/pay/")) return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<html><body><h3>Payment stand-in</h3><p>Order ${req.path.substringAfter("/pay/")}: online payment is not available here; the order stays unpaid.</p></body></html>")
        val h = routes["${req.method} ${req.path}"] ?: return notFound()
        return try { h(req) } catch (e: Exception) { e.printStackTrace(); json(JSONObject().put("ok", false).put("message", e.toString()), 500) }
    }
}

fun json(o: JSONObject, status: Int = 200): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

fun ok(vararg kv: Pair<String, Any?>): MockResponse = json(obj("ok" to true, *kv))

fun fail(message: String, status: Int = 400, vararg kv: Pair<String, Any?>): MockResponse =
    json(obj("ok" to false, "message" to message, *kv), status)

fun notFound(): MockResponse = json(obj("ok" to false, "error" to "NOT_FOUND"), 404)

fun needLogin(): MockResponse = json(obj("ok" to false, "error" to "NEED_LOGIN", "message" to "login required"), 401)

fun bytes(data: ByteArray, type: String): MockResponse =
    MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(data))

fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().also { o -> kv.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) } }

fun arr(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }
