/*
 * Tests TmdbClient against the local TMDB server, and drives WatchParty through the JavaScript
 * bridge of the WebView it attaches to the activity. start() builds an Activity, starts a party
 * and finds the WebView in the decor view. It then completes the page load so the name and create
 * or join script run, and returns a function that calls a bridge method with a JSON string and
 * then idles the main looper. The shared listener logs every callback as a string in got, so a
 * test can check their order. tearDown stops the party so each test starts without one.
 */
package top.showbox.app.data

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.showbox.app.stub

@RunWith(RobolectricTestRunner::class)
class TmdbWatchPartyTest {
    @After fun tearDown() {
        System.clearProperty("showbox.tmdb.base")
        WatchParty.stop()
    }

    @Test fun tmdbClientPicksTrailersListsSeasonsAndFailsOnErrorStatus() {
        System.setProperty("showbox.tmdb.base", stub.tmdbBase)
        // trailerKey returns whichever video key the title has, and null for a title with none,
        // rather than throwing.
        assertEquals(listOf("ih_trailer01", "ss_fan_trailer", "ql_featurette", null), listOf(1005, 1019, 1006, 1002).map { TmdbClient.trailerKey("k", "movie", it) })
        assertEquals(listOf(1 to 3, 2 to 2), TmdbClient.tvSeasons("k", 2001).map { it.number to it.episodeCount })
        assertEquals(listOf(1, 2), TmdbClient.seasonEpisodes("k", 2001, 2).map { it.number })
        // A non-success status becomes an exception whose message is TMDB HTTP plus the code; an
        // empty API key draws 401.
        assertEquals("TMDB HTTP 404", runCatching { TmdbClient.tvSeasons("k", 9999) }.exceptionOrNull()?.message)
        assertEquals("TMDB HTTP 401", runCatching { TmdbClient.trending("", "movie") }.exceptionOrNull()?.message)
    }

    private val got = mutableListOf<String>()
    private val listener = object : WatchParty.Listener {
        override fun onPeerCount(count: Int) { got += "peers $count" }
        override fun onError(msg: String) { got += msg }
        override fun onSync(state: WatchParty.SyncState) { got += state.toString() }
        override fun onChat(msg: WatchParty.ChatMsg) { got += "${msg.name}: ${msg.text} ${msg.mine}" }
        override fun onHostLeft() { got += "host left" }
    }

    /** Starts a party; gives its WebView and a call into the page's "Android" bridge. */
    private fun start(host: Boolean, name: String): Pair<WebView, (String, String) -> Unit> {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        WatchParty.start(a, "abc234", host, name, listener)
        val decor = a.window.decorView as ViewGroup
        val wv = (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<WebView>().single()
        assertEquals("file:///android_asset/party/party.html", shadowOf(wv).lastLoadedUrl)
        // onPageFinished is called by hand. The name and the create or join call are evaluated
        // only after it, as lastEvaluatedJavascript shows in the tests.
        shadowOf(wv).webViewClient.onPageFinished(wv, "file:///android_asset/party/party.html")
        val bridge = shadowOf(wv).getJavascriptInterface("Android")
        return wv to { method, json ->
            bridge.javaClass.getMethod(method, String::class.java).apply { isAccessible = true }.invoke(bridge, json)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun hostAnswersHelloWithItsStateAndSendsChat() {
        val (wv, page) = start(true, "Ann \"A\"")
        // The name is embedded as a JS string literal with its quotes escaped, and the party code
        // is upper-cased.
        assertEquals("window.myName=\"Ann \\\"A\\\"\";create(\"ABC234\");", shadowOf(wv).lastEvaluatedJavascript)
        // An error before open is still reported with the connection-problem prefix. Chat sent
        // before open is dropped silently.
        page("onEvent", """{"t":"error","m":"lost"}""")
        WatchParty.sendChat("ignored before open")
        assertEquals(listOf("Party connection problem: lost"), got)
        page("onEvent", """{"t":"open"}""")
        page("onEvent", """{"t":"peer","count":2}""")
        page("onEvent", """{"t":"error","m":"lost"}""")
        assertEquals(listOf("Party connection problem: lost", "peers 2", "Party connection problem: lost"), got)
        WatchParty.stateProvider = { WatchParty.SyncState("play", 42_000, 2, 3) }
        // A hello makes the host evaluate send() with the state from stateProvider. That state is
        // JSON inside a JS string, which is why the quotes around pos are escaped.
        page("onMessage", """{"type":"hello"}""")
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.let { it.startsWith("send(\"") && it.contains("\\\"pos\\\":42000") })
        // Chat text is trimmed, blank text is not sent, and the sender's own message enters
        // chatLog with mine true.
        WatchParty.sendChat("  hi  ")
        WatchParty.sendChat("   ")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("\\\"text\\\":\\\"hi\\\""))
        assertEquals(listOf("hi" to true), WatchParty.chatLog().map { it.text to it.mine })
        // stop() clears active, removes the WebView from its parent and evaluates destroy() last.
        WatchParty.stop()
        assertFalse(WatchParty.active || wv.parent != null)
        assertEquals("destroy();", shadowOf(wv).lastEvaluatedJavascript)
    }

    @Test fun guestAppliesSyncChatAndHostLeaving() {
        val (wv, page) = start(false, "")
        // An empty name becomes Guest.
        assertEquals("window.myName=\"Guest\";join(\"ABC234\");", shadowOf(wv).lastEvaluatedJavascript)
        // A peer-unavailable error is turned into a plain message about a wrong party code.
        page("onEvent", """{"t":"error","m":"Could not connect: peer-unavailable"}""")
        page("onEvent", """{"t":"open"}""")
        page("onMessage", """{"type":"sync","action":"seek","pos":5000}""")
        page("onMessage", """{"type":"chat","text":"yo","ts":7}""")
        page("onMessage", """{"type":"sync","action":"host-left"}""")
        // Text that is not JSON produces no callback. A guest does not answer hello, so the last
        // script is still the one that set the name.
        page("onMessage", "not json")
        WatchParty.stateProvider = { WatchParty.SyncState("play", 1, 1, 1) }
        page("onMessage", """{"type":"hello"}""")
        assertEquals(listOf("No party with that code — check the code and try again.",
            WatchParty.SyncState("seek", 5000, 1, 1).toString(), "Guest: yo false", "host left"), got)
        assertEquals(listOf(WatchParty.ChatMsg("Guest", "yo", false, 7)), WatchParty.chatLog())
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.startsWith("window.myName"))
    }
}
