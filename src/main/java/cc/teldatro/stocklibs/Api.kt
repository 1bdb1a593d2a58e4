/*
 * Wraps the app's JSON HTTP API in one shared object and keeps the login token, language, skin and
 * a small response cache in one SharedPreferences file. init must run before any token, lang,
 * skin, request or cache access, because prefs is lateinit and throws until set. get and post both
 * go through call, which adds the appfrom query and identity headers, attaches the saved token as
 * Bearer, and runs the request synchronously on the calling thread. It then saves any renewed
 * token, parses the body and returns a Res. A 401 clears the stored token and fires onNeedLogin,
 * so every caller shares one login state.
 */
package cc.teldatro.stocklibs

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * App 接口对接。
 * - token 持久化在 SharedPreferences，请求自动带 Bearer；服务返回 X-App-Token 自动续签。
 */
object Api {
    /** Server base URL; the system property stocklibs.base points runs and tests at another server. */
    val BASE: String = System.getProperty("stocklibs.base") ?: "https://stocklibs.example"
    const val APPFROM = "wanfang"
    const val APPID = "YOUR_APP_ID"
    val APP_VERSION = "2.10.60-native"
    val APP_BUILD = 72

    /** token 失效（401）时回调，此时登录态已被清除。 */
    @Volatile var onNeedLogin: (() -> Unit)? = null

    private const val PREF = "stocklibs"
    internal lateinit var prefs: SharedPreferences
    /**
     * Later calls are ignored once prefs is set, and the application context is used so a
     * passed-in Activity is not retained.
     */
    fun init(ctx: Context) { if (!::prefs.isInitialized) prefs = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE) }

    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().let { e -> if (v.isNullOrEmpty()) e.remove("token") else e.putString("token", v); e }.apply() }

    val loggedIn get() = !(token.isNullOrEmpty())

    var lang: String
        get() = prefs.getString("lang", "cn") ?: "cn"
        set(v) { prefs.edit().putString("lang", v).apply() }

    var skin: String
        get() = prefs.getString("skin", "Ink") ?: "Ink"      // 默认 Ink
        set(v) { prefs.edit().putString("skin", v).apply() }

    /** 通用请求：返回 (status, jsonOrNull)。readTimeoutSec>0 → 仅该次读取超时 N 秒（其它不受影响）。 */
    fun get(path: String, readTimeoutSec: Long = 0) = call("GET", path, null, readTimeoutSec)
    fun post(path: String, body: JSONObject? = null, readTimeoutSec: Long = 0) = call("POST", path, body, readTimeoutSec)
    /** GET in the given language; the Res carries the HTTP status (401 = signed out). */
    fun getWithStatus(path: String, lang: String) = get("$path?lang=$lang")

    // 按读超时缓存默认客户端的克隆（共用连接池），默认请求不受影响。
    private val timeoutClients = ConcurrentHashMap<Long, OkHttpClient>()
    /**
     * Zero or negative keeps the 20 s default; a positive value such as 60 builds one clone with a
     * 60 s read timeout, which is then reused for every later 60.
     */
    private fun clientFor(readTimeoutSec: Long): OkHttpClient {
        if (readTimeoutSec <= 0) return client
        return timeoutClients.computeIfAbsent(readTimeoutSec) {
            client.newBuilder().readTimeout(it, TimeUnit.SECONDS).build()
        }
    }

    private fun call(method: String, path: String, body: JSONObject?, readTimeoutSec: Long): Res {
        // A path with a query gets "&appfrom=…" appended, and one without gets "?appfrom=…", so
        // "/a?lang=cn" becomes BASE + "/a?lang=cn&appfrom=" + APPFROM.
        val url = BASE + path + (if (path.contains('?')) "&" else "?") + "appfrom=$APPFROM"
        val b = Request.Builder().url(url).header("Accept", "application/json")
            .header("X-App-From", APPFROM)
            .header("X-App-Platform", "android")
            .header("X-App-Version", APP_VERSION)
            .header("X-App-Build", APP_BUILD.toString())
        // Captured before sending so the 401 check can tell whether the stored token changed while
        // the request was in flight.
        val sent = token
        sent?.let { if (it.isNotEmpty()) b.header("Authorization", "Bearer $it") }
        if (method == "POST") {
            // A POST with no body still sends the literal "{}" as JSON.
            b.post((body?.toString() ?: "{}").toRequestBody(jsonType))
        } else b.get()
        return try {
            clientFor(readTimeoutSec).newCall(b.build()).execute().use { r ->
                r.header("X-App-Token")?.takeIf { it.isNotEmpty() }?.let { token = it }   // 续签
                val text = r.body?.string() ?: ""
                // A blank or non-JSON body keeps the real status but yields null json, so an HTML
                // 500 page gives Res(500, null).
                val j = if (text.isBlank()) null else runCatching { JSONObject(text) }.getOrNull()
                // Only the token this request carried, or one the same response just set, is cleared:
                // a late 401 to a request sent before signing in leaves the new session alone.
                if (r.code == 401 && (token == sent || token == r.header("X-App-Token"))) {
                    // If the token was already empty, it is cleared without calling onNeedLogin.
                    val had = !(token.isNullOrEmpty()); token = null
                    if (had) onNeedLogin?.invoke()      // 仅在原本已登录时才回调
                }
                Res(r.code, j)
            }
        } catch (e: Exception) {
            // Any exception, including a network failure, becomes status 0 with no json, so ok is
            // false and no token change happens.
            Res(0, null)
        }
    }

    /**
     * The opt helpers return "", false or null when json is null, so callers need no null check.
     */
    class Res(val status: Int, val json: JSONObject?) {
        val ok get() = status in 200..299
        fun optString(k: String): String = json?.optString(k) ?: ""
        fun optBoolean(k: String): Boolean = json?.optBoolean(k) ?: false
        fun optJSONObject(k: String): JSONObject? = json?.optJSONObject(k)
        fun optJSONArray(k: String): JSONArray? = json?.optJSONArray(k)
    }

    fun body(vararg kv: Pair<String, Any?>): JSONObject {
        val o = JSONObject()
        // Null values are skipped, and lang is put last, so it replaces any "lang" given in kv.
        kv.forEach { (k, v) -> if (v != null) o.put(k, v) }
        o.put("lang", lang)
        return o
    }

    /**
     * 换取 H5 票据。
     * POST /api/app/rt-ticket → {url, token}。
     * 接口失败或字段缺失 → null。
     */
    fun rtTicket(): Pair<String, String>? {
        val r = post("/api/app/rt-ticket", body())
        val j = r.json ?: return null
        // Both an HTTP 2xx and a JSON "ok": true are required; a 200 with ok false still returns
        // null.
        if (!r.ok || !j.optBoolean("ok")) return null
        val url = j.optString("url"); val tk = j.optString("token")
        return if (url.isNotEmpty() && tk.isNotEmpty()) url to tk else null
    }

    /** A formula's past hits: {items, mfe_profit, access{notice}}, or null. */
    fun historyHits(code: String, lang: String): JSONObject? = get("/api/app/formula/history-hits?code=$code&limit=600&lang=$lang").json

    /** 拉图片，返回 Bitmap，失败 null。 */
    fun image(url: String): Bitmap? = try {
        // Relative paths are resolved against BASE; image requests carry no token, Accept or
        // appfrom.
        val full = if (url.startsWith("http")) url else BASE + url
        val req = Request.Builder().url(full).header("X-App-Platform", "android")
            .header("X-App-Version", APP_VERSION).get().build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@use null
            val bytes = r.body?.bytes() ?: return@use null
            // decodeByteArray returns null for bytes it cannot decode, so a 200 with a non-image
            // body also gives null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    } catch (e: Exception) {
        null
    }

    // 持久化缓存：记录写入时间（秒），超过 maxAgeSec（默认 6 小时）视为过期
    fun cacheGet(key: String, maxAgeSec: Long = 21600): JSONObject? {
        val s = prefs.getString("cache:$key", null) ?: return null
        val at = prefs.getLong("cache:$key:at", 0); val now = System.currentTimeMillis() / 1000
        // A missing time reads as 0 and counts as absent. With a write at 1000 s and the default
        // 21600, reads up to 22600 return the entry and later ones return null. Expired entries
        // stay stored until overwritten.
        if (at > 0 && now - at <= maxAgeSec) return runCatching { JSONObject(s) }.getOrNull()
        return null
    }
    // 写入缓存及写入时间，json 为 null 时不写
    fun cachePut(key: String, json: JSONObject?) {
        if (json == null) return
        // Value and write time go under two keys, "cache:key" and "cache:key:at"; cacheGet needs
        // both.
        prefs.edit().putString("cache:$key", json.toString())
            .putLong("cache:$key:at", System.currentTimeMillis() / 1000).apply()
    }

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // 连接超时 10 秒，读取超时 20 秒
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
}
