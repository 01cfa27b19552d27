/*
 * Runs a watch-party session by driving a hidden WebView page. start builds the view, and once the
 * page finishes loading it calls the page's create or join with the room code. Outgoing sync and
 * chat are JSON strings handed to the page's send function. The page reports back through Bridge,
 * whose callbacks are posted to the main thread and dispatched by handleEvent and handleMessage.
 * active turns true only when the page reports "open", and sendSync and sendChat do nothing until
 * then. start calls stop first, so only one WebView session exists at a time.
 */
package top.showbox.app.data

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.json.JSONObject
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * Watch Party. The host creates a room with a code and guests join with that code;
 * playback sync and chat messages travel through a hidden WebView that loads
 * assets/party/party.html and reports back through the "Android" JS bridge.
 *
 * Guests apply the host's sync messages. The host re-sends its current state every
 * time a guest says "hello", so whoever joins mid-session snaps to the right spot.
 */
object WatchParty {

    /**
     * For incoming messages, a missing pos becomes 0, and a missing season or episode becomes 1.
     */
    data class SyncState(
        val action: String,   // "host-left" when the host leaves
        val positionMs: Long,
        val season: Int,
        val episode: Int,
    )

    data class ChatMsg(
        val name: String,
        val text: String,
        val mine: Boolean,
        val ts: Long,
    )

    interface Listener {
        fun onPeerCount(count: Int)
        fun onError(msg: String)
        fun onSync(state: SyncState)
        fun onChat(msg: ChatMsg)
        fun onHostLeft()
    }

    var active: Boolean = false
        private set
    var isHost: Boolean = false
        private set
    var roomCode: String? = null
        private set

    private var myName: String = "Guest"
    private var webView: WebView? = null
    private var listener: Listener? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val chatLog = mutableListOf<ChatMsg>()
    /**
     * Returns a copy, so callers can iterate while handleMessage appends on the main thread.
     */
    fun chatLog(): List<ChatMsg> = chatLog.toList()

    /** The host's live playback state, pulled whenever a guest says hello. */
    var stateProvider: (() -> SyncState?)? = null

    /** 6 chars, no 0/O/1/I. */
    fun newRoomCode(): String {
        // 31 symbols over 6 positions gives 31^6 = 887,503,681 possible codes.
        val chars = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        val rng = SecureRandom().asKotlinRandom()
        return buildString { repeat(6) { append(chars.random(rng)) } }
    }

    fun start(activity: Activity, code: String, host: Boolean, name: String, listener: Listener) {
        stop()
        isHost = host
        // Uppercased so a code typed in lowercase matches a generated one.
        roomCode = code.uppercase()
        myName = name.ifEmpty { "Guest" }
        this.listener = listener
        chatLog.clear()

        val wv = WebView(activity)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        // At 1x1 pixels the view stays attached to the window but is effectively invisible.
        wv.layoutParams = FrameLayout.LayoutParams(1, 1)
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // JSONObject.quote yields an escaped JS string literal, so quotes in a name cannot
                // break the injected script.
                val q = JSONObject.quote(myName)
                val room = JSONObject.quote(roomCode)
                // Uses the host parameter captured by the closure, not the isHost field.
                val call = if (host) "create($room)" else "join($room)"
                view.evaluateJavascript("window.myName=$q;$call;", null)
            }
        }
        wv.addJavascriptInterface(Bridge(), "Android")
        webView = wv
        // Attach the hidden 1x1 WebView to the window.
        (activity.window.decorView as? FrameLayout)?.addView(wv)
        wv.loadUrl("file:///android_asset/party/party.html")
    }

    fun sendSync(state: SyncState) {
        if (!active) return
        val json = JSONObject().put("type", "sync").put("action", state.action)
            .put("pos", state.positionMs).put("season", state.season).put("episode", state.episode).toString()
        send(json)
    }

    fun sendChat(text: String) {
        if (!active) return
        val t = text.trim()
        if (t.isEmpty()) return
        // The own message is logged locally with mine = true. Messages received from others are
        // always logged with mine = false.
        chatLog += ChatMsg(myName, t, mine = true, ts = System.currentTimeMillis())
        val json = JSONObject().put("type", "chat").put("name", myName).put("text", t)
            .put("ts", System.currentTimeMillis()).toString()
        send(json)
    }

    private fun send(json: String) {
        val wv = webView ?: return
        // evaluateJavascript must run on the UI thread, and posting allows callers on any thread.
        // The JSON is quoted again, so the page's send receives it as a string.
        mainHandler.post {
            try {
                wv.evaluateJavascript("send(${JSONObject.quote(json)});", null)
            } catch (_: Exception) {}
        }
    }

    fun stop() {
        active = false
        isHost = false
        roomCode = null
        stateProvider = null
        listener = null
        val wv = webView
        // Cleared before teardown, so a send() that runs afterwards finds null and returns.
        webView = null
        // Asks the page to run its destroy() before the view is detached and destroyed.
        try { wv?.evaluateJavascript("destroy();", null) } catch (_: Exception) {}
        if (wv != null) {
            try {
                (wv.parent as? FrameLayout)?.removeView(wv)
                wv.destroy()
            } catch (_: Exception) {}
        }
    }

    @Suppress("unused") // called from JS via @JavascriptInterface
    private class Bridge {
        @JavascriptInterface
        fun onEvent(json: String) { mainHandler.post { handleEvent(json) } }
        @JavascriptInterface
        fun onMessage(json: String) { mainHandler.post { handleMessage(json) } }
    }

    private fun handleEvent(json: String) {
        try {
            val o = JSONObject(json)
            // Events use the key "t" while messages use "type". Unknown values are ignored, and
            // malformed JSON is swallowed.
            when (o.optString("t")) {
                "open" -> active = true
                "peer" -> listener?.onPeerCount(o.optInt("count"))
                "error" -> {
                    val m = o.optString("m")
                    // "peer-unavailable" on join = the code isn't hosting anything.
                    if (m.contains("peer-unavailable", ignoreCase = true))
                        listener?.onError("No party with that code — check the code and try again.")
                    else listener?.onError("Party connection problem: $m")
                }
            }
        } catch (_: Exception) {}
    }

    private fun handleMessage(json: String) {
        try {
            val o = JSONObject(json)
            when (o.optString("type")) {
                "hello" -> if (isHost) stateProvider?.invoke()?.let { sendSync(it) }
                "sync" -> {
                    val state = SyncState(
                        action = o.optString("action"),
                        positionMs = o.optLong("pos", 0),
                        season = o.optInt("season", 1),
                        episode = o.optInt("episode", 1),
                    )
                    // A sync whose action is "host-left" goes only to onHostLeft and never reaches
                    // onSync.
                    if (state.action == "host-left") listener?.onHostLeft() else listener?.onSync(state)
                }
                "chat" -> {
                    val msg = ChatMsg(
                        name = o.optString("name", "Guest"),
                        text = o.optString("text"),
                        mine = false,
                        ts = o.optLong("ts", System.currentTimeMillis()),
                    )
                    // Received chats are logged before the listener is told, so chatLog() already
                    // includes msg inside onChat.
                    chatLog += msg
                    listener?.onChat(msg)
                }
            }
        } catch (_: Exception) {}
    }
}
