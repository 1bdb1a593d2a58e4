/*
 * Realtime WebSocket of the StockLibs server stand-in (see StubServer.kt). Speaks Rt.kt's protocol:
 * the connect URL names a ticket token and a base channel; {"type":"subscribe"|"unsubscribe",
 * "channel"} frames come in; {"type":"message","channel","data"} frames go out to each socket
 * that joined the channel (a room:public:X name joins room:X).
 */
package stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

object Hub {
    /** Ticket tokens that /api/app/rt-ticket handed out. */
    val tickets = mutableSetOf<String>()
    private val joined = mutableMapOf<WebSocket, MutableSet<String>>()

    private fun canonical(ch: String) = ch.replaceFirst("room:public:", "room:")

    fun upgrade(req: Req): MockResponse {
        if (req.q("token") !in tickets) return json(obj("ok" to false, "error" to "BAD_TICKET"), 403)
        val base = canonical(req.q("channel", "room:quotes"))
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(joined) { joined[webSocket] = mutableSetOf(base) } }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = runCatching { JSONObject(text) }.getOrNull() ?: return
                val ch = canonical(m.optString("channel"))
                synchronized(joined) {
                    val set = joined[webSocket] ?: return
                    when (m.optString("type")) { "subscribe" -> set += ch; "unsubscribe" -> set -= ch
                        else -> webSocket.send(obj("type" to "error", "message" to "unknown frame").toString()) }
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); drop(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { drop(webSocket) }
        })
    }

    private fun drop(ws: WebSocket) { synchronized(joined) { joined.remove(ws) } }

    /** Number of sockets that joined the channel. */
    fun listeners(channel: String) = synchronized(joined) { joined.values.count { canonical(channel) in it } }

    fun publish(channel: String, data: JSONObject) {
        val ch = canonical(channel)
        val targets = synchronized(joined) { joined.filter { ch in it.value }.keys.toList() }
        val frame = obj("type" to "message", "channel" to channel, "data" to data).toString()
        targets.forEach { it.send(frame) }
    }
}
