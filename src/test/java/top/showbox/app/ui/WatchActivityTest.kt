/*
 * Checks WatchActivity under Robolectric: loading the player page into the main WebView, capturing
 * streams and subtitles, writing history and watched marks to Prefs, the Cast controls, and
 * hosting or joining a watch party. The party has no network here. The test finds the WebView that
 * loaded party.html, calls methods of its "Android" JavaScript interface by reflection with JSON
 * as the page would, and reads back the JavaScript the activity evaluates into it. The player's
 * own network requests are played by handing WebResourceRequests to the WebView client's
 * shouldInterceptRequest. WatchParty is a shared object, so tearDown stops it after every test.
 */
package top.showbox.app.ui

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.showbox.app.R
import top.showbox.app.data.Prefs
import top.showbox.app.data.StreamCapture
import top.showbox.app.data.WatchParty

@RunWith(RobolectricTestRunner::class)
class WatchActivityTest {

    @After fun tearDown() = WatchParty.stop()

    /**
     * Returns the controller, so a test can drive the lifecycle itself (pause, stop, destroy).
     * open() returns only the activity.
     */
    private fun launch(key: String, s: Int = 1, e: Int = 1) = Robolectric.buildActivity(WatchActivity::class.java,
        WatchActivity.intent(RuntimeEnvironment.getApplication(), key, s, e)).setup()
    private fun open(key: String, s: Int = 1, e: Int = 1) = launch(key, s, e).get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(a: WatchActivity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun text(a: WatchActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The last loadDataWithBaseURL call, holding the player HTML and its base URL.
     */
    private fun page(a: WatchActivity) = shadowOf(a.findViewById<WebView>(R.id.watch_webview)).lastLoadDataWithBaseURL
    /**
     * The party WebView has no id. It is found among the decor view's direct children by the URL
     * it loaded, and single() throws unless exactly one matches.
     */
    private fun party(a: WatchActivity) = (a.window.decorView as ViewGroup).let { d ->
        (0 until d.childCount).map { d.getChildAt(it) }.filterIsInstance<WebView>()
            .single { shadowOf(it).lastLoadedUrl == "file:///android_asset/party/party.html" }
    }
    /** Plays party.html: calls the "Android" bridge as the page would. */
    private fun bridge(a: WatchActivity, method: String, json: String) {
        val b = shadowOf(party(a)).getJavascriptInterface("Android")
        // Looks up a method taking one String on the interface object's own class and makes it
        // accessible, so non-public methods can be called too. idle() then runs the UI updates the
        // call posted.
        b.javaClass.getDeclaredMethod(method, String::class.java).apply { isAccessible = true }.invoke(b, json)
        idle()
    }
    /** Plays the web engine: the page requests [u]. */
    private fun request(a: WatchActivity, u: String) {
        val wv = a.findViewById<WebView>(R.id.watch_webview)
        // The value shouldInterceptRequest returns is ignored. The tests look only at what the
        // client recorded from the URL.
        shadowOf(wv).webViewClient.shouldInterceptRequest(wv, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    @Test fun playsMovieAndTvEpisode() {
        val m = open("movie:9001")
        assertEquals("https://cinesrc.st/", page(m).baseUrl)
        // A movie key gives an embed path of type and id. The TV case below adds the season and
        // episode as s and e query parameters.
        assertTrue(page(m).data.contains("<iframe src=\"https://cinesrc.st/embed/movie/9001\""))
        assertEquals("The Iron Harbor", text(m, R.id.watch_title))
        request(m, "https://media.test/v/master.m3u8?t=1")
        // Captures are keyed by title key, season and episode. A movie is stored under 1, 1, the
        // defaults open() passes.
        assertEquals("https://media.test/v/master.m3u8?t=1", StreamCapture.get("movie:9001", 1, 1))
        assertEquals("movie:9001", Prefs.history(m).first().key)
        assertEquals("movie:9001", Prefs.continueWatching(m).first().key)

        val t = open("tv:9101", 2, 3)
        assertTrue(page(t).data.contains("<iframe src=\"https://cinesrc.st/embed/tv/9101?s=2&e=3\""))
        assertEquals("S2 · E3", text(t, R.id.watch_subtitle))
        val h = Prefs.history(t).first()
        // History holds the season and episode that were opened, and continue-watching holds
        // episode 3 for this show.
        assertEquals(listOf<Any>("tv:9101", 2, 3), listOf(h.key, h.season, h.episode))
        assertEquals(3, Prefs.continueWatching(t).first { it.key == "tv:9101" }.episode)
        assertTrue(Prefs.isEpisodeWatched(t, "tv:9101", 2, 3))
        request(t, "https://media.test/subs/en.vtt")
        // A .vtt request is stored as a subtitle track for that episode, not as the stream.
        assertEquals("https://media.test/subs/en.vtt", StreamCapture.subtitles("tv:9101", 2, 3).single().url)
    }

    @Test fun unknownKeyFinishesAndBackCloses() {
        // No title has key movie:1, so the activity finishes during setup and toasts.
        assertTrue(open("movie:1").isFinishing)
        assertEquals("This title is not available.", ShadowToast.getTextOfLatestToast())
        val a = open("movie:9002")
        click(a, R.id.watch_back)
        assertTrue(a.isFinishing)
    }

    @Test fun castControlsHiddenAndNoSessionSaysSoAtOnce() {
        val a = open("movie:9003")
        // No Cast framework here: neither the route button nor the Cast chip shows.
        assertEquals(View.GONE, a.findViewById<View>(R.id.watch_route_button).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.watch_cast).visibility)
        // No session: the message comes straight away, with no stream resolved (none is captured for this title).
        click(a, R.id.watch_cast)
        assertEquals("Could not cast — connect to a Cast device and try again.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun hostShowsCodeChatsAndLeaves() {
        val c = launch("tv:9102", 1, 4)
        val a = c.get()
        click(a, R.id.party_host)
        // Hosting creates a room code at once, and the status line shows it.
        val code = WatchParty.roomCode!!
        assertTrue(WatchParty.isHost && text(a, R.id.party_status).contains(code))
        bridge(a, "onEvent", """{"t":"open"}""")
        // A "peer" event's count is shown in the status line.
        bridge(a, "onEvent", """{"t":"peer","count":2}""")
        assertTrue(text(a, R.id.party_status).contains("2 connected"))
        bridge(a, "onMessage", """{"type":"chat","name":"Ann","text":"hi"}""")
        val list = a.findViewById<RecyclerView>(R.id.party_chat_list)
        assertEquals(1, list.adapter!!.itemCount)
        a.findViewById<EditText>(R.id.party_chat_input).setText("hello all")
        // Sending evaluates send(...) into the party page. The sender's own message is also added
        // locally, so the list grows to two.
        click(a, R.id.party_send)
        val js = shadowOf(party(a)).lastEvaluatedJavascript
        assertTrue(js.startsWith("send(") && js.contains("hello all"))
        assertEquals(2, list.adapter!!.itemCount)
        // A guest says hello: the host sends what it plays.
        bridge(a, "onMessage", """{"type":"hello"}""")
        // The reply to a guest's hello carries episode 4 from the launch. The escaped quotes show
        // the JSON is passed as a quoted string inside the JavaScript call.
        assertTrue(shadowOf(party(a)).lastEvaluatedJavascript.contains("\\\"episode\\\":4"))

        click(a, R.id.party_leave)
        assertNull(WatchParty.roomCode)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.party_setup).visibility)
        // Hosting again, then destroying the activity through the controller, also clears the room
        // code.
        click(a, R.id.party_host)
        c.pause().stop().destroy()
        assertNull(WatchParty.roomCode)
    }

    @Test fun guestJoinsFollowsSyncAndHostLeft() {
        val a = open("tv:9103")
        val input = a.findViewById<EditText>(R.id.party_code_input)
        // An empty code only toasts. No room is joined.
        click(a, R.id.party_join)
        assertEquals("Enter the party code to join.", ShadowToast.getTextOfLatestToast())
        assertNull(WatchParty.roomCode)
        input.setText("nobody")
        click(a, R.id.party_join)
        // An error event with "peer-unavailable" toasts and clears the room code that the join
        // attempt set.
        bridge(a, "onEvent", """{"t":"error","m":"peer-unavailable"}""")
        assertEquals("No party with that code — check the code and try again.", ShadowToast.getTextOfLatestToast())
        assertNull(WatchParty.roomCode)

        input.setText("abc234")
        click(a, R.id.party_join)
        assertFalse(WatchParty.isHost)
        bridge(a, "onEvent", """{"t":"open"}""")
        // A play sync naming season 2 episode 5 reloads the player for that episode, updates the
        // subtitle and marks the episode watched.
        bridge(a, "onMessage", """{"type":"sync","action":"play","season":2,"episode":5}""")
        assertTrue(page(a).data.contains("s=2&e=5"))
        assertEquals("S2 · E5", text(a, R.id.watch_subtitle))
        assertTrue(Prefs.isEpisodeWatched(a, "tv:9103", 2, 5))
        val loaded = page(a)
        bridge(a, "onMessage", """{"type":"sync","action":"play","season":2,"episode":5}""")
        // The same sync a second time does not reload the page, so the recorded load is still the
        // same object.
        assertSame(loaded, page(a))
        // When the host leaves, the guest's room code is cleared and a toast says so.
        bridge(a, "onMessage", """{"type":"sync","action":"host-left"}""")
        assertNull(WatchParty.roomCode)
        assertEquals("The host ended the party.", ShadowToast.getTextOfLatestToast())
    }
}
