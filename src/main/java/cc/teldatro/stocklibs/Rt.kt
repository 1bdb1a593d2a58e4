/*
 * Shares one OkHttp WebSocket among any number of channel handlers and forwards each pushed
 * message to its handlers on the main thread. The first subscription starts a background thread
 * that calls Api.rtTicket. With a ticket, the socket connects with a token; without one, it
 * switches to public mode, where effectiveChannel maps channel names to public ones and refuses
 * those it cannot map. Handlers are stored under logical names, and names in incoming frames are
 * mapped back with logicalChannel. Shared fields are guarded by the object's monitor; a failure
 * triggers a reconnect with growing delays while handlers remain.
 */
package cc.teldatro.stocklibs

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 实时推送客户端（多频道复用一条 WebSocket）。
 *
 * 先用 Api.rtTicket() 换取地址与 token 再连接；拿不到则改连公共通道，
 * 此时只保留能映射到公共频道的订阅。连接失败后按退避重连。
 */
object Rt {
    private var ws: WebSocket? = null
    private var retry = 0
    private var url = ""
    private var token = ""
    private var baseChannel = "room:quotes"
    /**
     * Socket callbacks run on OkHttp threads, so handler calls and live updates are posted here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A read timeout of 0 disables it for this long-lived socket, and the 25s pings keep the
     * connection checked instead.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    /**
     * A linked map keeps subscription order, so channels are rejoined in that order on open.
     */
    private val handlers = linkedMapOf<String, MutableList<(JSONObject) -> Unit>>()
    private var publicMode = false
    private var connecting = false
    private var ready = false
    /**
     * Turns the http(s) base into a ws(s) URL and adds the socket path.
     */
    private val PUBLIC_URL = "https://quotes.example"
        .replace("https://", "wss://")
        .replace("http://", "ws://") + "/realtime/v1/ws"
    private const val PUBLIC_CHANNEL = "room:public:quotes"
    private const val PUBLIC_SECTOR_CHANNEL = "room:public:sectors"
    private const val SECTOR_CHANNEL = "room:sectors"

    /** 页面可观察的实时连接状态。 */
    var live by mutableStateOf(false)
        private set

    /**
     * 订阅一个频道的消息，同时确保信道已连并加入该频道。返回取消本次订阅的函数。
     */
    @Synchronized
    fun on(channel: String, handler: (JSONObject) -> Unit): () -> Unit {
        // Stores the handler under its logical name, so a public name such as "room:public:quotes"
        // is kept as "room:quotes".
        val logical = logicalChannel(channel)
        // A channel with no public mapping in public mode returns a no-op unsubscriber and is
        // never stored.
        if (effectiveChannel(logical) == null) return {}
        handlers.getOrPut(logical) { mutableListOf() }.add(handler)
        // 尚未连接则建连；已就绪则直接发送订阅帧。
        if (ws == null && !connecting) connect() else if (ready) {
            val actual = effectiveChannel(logical)
            send("""{"type":"subscribe","channel":"${(actual ?: logical).replace("\"", "")}"}""")
        }
        return {
            // Only the list update happens under the lock; the unsubscribe frame is sent after the
            // lock is released.
            val shouldUnsubscribe = synchronized(this) {
                val list = handlers[logical]
                list?.remove(handler)
                // The channel is left only when its last handler goes away.
                if (list != null && list.isEmpty()) {
                    handlers.remove(logical)
                    true
                } else {
                    false
                }
            }
            if (shouldUnsubscribe && ready) {
                val actual = effectiveChannel(logical)
                send("""{"type":"unsubscribe","channel":"${(actual ?: logical).replace("\"", "")}"}""")
            }
        }
    }

    @Synchronized
    private fun connect() {
        connecting = true
        // The ticket is a network call, so it is fetched off the calling (main) thread.
        Thread { val t = Api.rtTicket(); synchronized(this) { open(t) } }.start()
    }

    private fun open(t: Pair<String, String>?) {
        // Decided again on every open, so a later ticket can take the client out of public mode.
        publicMode = t == null
        val real = if (t != null) {
            url = t.first
            token = t.second
            "$url?token=${URLEncoder.encode(token, "UTF-8")}&channel=${URLEncoder.encode(baseChannel, "UTF-8")}"
        } else {
            // From here on, baseChannel stays the public channel for later opens.
            baseChannel = PUBLIC_CHANNEL
            "$PUBLIC_URL?appid=app-YOUR_APP_ID&channel=${URLEncoder.encode(PUBLIC_CHANNEL, "UTF-8")}"
        }
        // The base channel is joined through the URL query.
        ws = client.newWebSocket(Request.Builder().url(real).build(), listener)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A successful open resets the backoff.
            retry = 0
            val joinChannels = synchronized(this@Rt) { handlers.keys.toList() }
            for (logical in joinChannels) {
                val actual = effectiveChannel(logical) ?: continue
                // The base channel is skipped because the URL already joined it.
                if (actual == baseChannel) continue
                webSocket.send("""{"type":"subscribe","channel":"$actual"}""")
            }
            synchronized(this@Rt) {
                ready = true
                connecting = false
            }
            main.post { live = true }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not JSON are dropped.
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (msg.optString("type")) {
                "message" -> {
                    // The name is mapped back to its logical form so it matches the keys used in
                    // on().
                    val channel = logicalChannel(msg.optString("channel"))
                    val data = msg.optJSONObject("data") ?: return
                    // The handler list is copied, so a handler can unsubscribe during dispatch.
                    val fns = synchronized(this@Rt) { handlers[channel]?.toList() ?: emptyList() }
                    if (fns.isNotEmpty()) main.post { fns.forEach { it(data) } }
                }
                "error" -> {}
            }
        }
        // Answers a server close with a normal close (code 1000).
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        // A clean close does not reconnect; only onFailure does.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@Rt) { ws = null; ready = false; connecting = false }
            main.post { live = false }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@Rt) { ws = null; ready = false; connecting = false }
            main.post { live = false }
            scheduleReconnect()
        }
    }

    private fun effectiveChannel(channel: String): String? = when {
        channel == SECTOR_CHANNEL -> PUBLIC_SECTOR_CHANNEL
        !publicMode -> channel
        channel == "room:quotes" -> PUBLIC_CHANNEL
        channel.startsWith("room:quote:") -> channel.replaceFirst("room:quote:", "room:public:quote:")
        channel.startsWith("room:public:") -> channel
        else -> null
    }

    private fun logicalChannel(channel: String): String {
        val suffix = if (channel.startsWith("app-")) channel.substringAfter(':', channel) else channel
        return suffix.replaceFirst("room:public:", "room:")
    }

    private fun scheduleReconnect() {
        // With no handlers left, nobody needs the socket, so no reconnect is scheduled.
        val hasHandlers = synchronized(this) { handlers.isNotEmpty() }
        if (!hasHandlers) return
        // The delay is 2000ms shifted by the retry count (0 to 4): 2s, 4s, 8s, 16s, then 32s,
        // which is capped to 30s.
        val delay = (2000L shl retry.coerceAtMost(4)).coerceAtMost(30000L); retry++
        main.postDelayed({
            synchronized(this@Rt) {
                // Checked again at fire time, because on() or an earlier retry may already have
                // reconnected.
                if (ws == null && handlers.isNotEmpty()) connect()
            }
        }, delay)
    }

    /** 发送一条控制帧；未连接或发送失败时忽略。 */
    private fun send(text: String) {
        try { ws?.send(text) } catch (_: Throwable) {}
    }

    /** 主动断开并重置连接状态（订阅表保留）。 */
    @Synchronized
    fun reset() {
        // Handlers are kept, so the next on() call (ws is null) connects again.
        try { ws?.close(1000, "reset") } catch (_: Throwable) {}
        ws = null; ready = false; connecting = false; retry = 0
        live = false
    }
}
