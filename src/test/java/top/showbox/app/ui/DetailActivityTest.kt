/*
 * Drives DetailActivity against a StubServer started fresh for each test; its tmdbBase becomes the
 * TMDB base URL and its streamBase serves media. Overview, providers, trailers and seasons load
 * off the main thread, so tests poll with until(), which idles the main looper in 20 ms steps and
 * sleeps between checks. Started activities are compared by their intent URIs, and rating buttons
 * by the drawable their background was created from. down() discards the stream recorded for
 * movie:9009 so no later test finds it.
 */
package top.showbox.app.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.showbox.app.R
import top.showbox.app.data.ContinueEntry
import top.showbox.app.data.Prefs
import top.showbox.app.data.StreamCapture
import top.showbox.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var stubs: StubServer.Running

    @Before fun up() { stubs = StubServer.start(); System.setProperty("showbox.tmdb.base", stubs.tmdbBase) }
    @After fun down() { System.clearProperty("showbox.tmdb.base"); stubs.stop(); StreamCapture.discard("movie:9009", 1, 1) }

    /**
     * setup() runs create, start and resume, so the background loads are already under way when
     * the activity is returned.
     */
    private fun open(key: String) =
        Robolectric.buildActivity(DetailActivity::class.java, DetailActivity.intent(app, key)).setup()

    /** Runs the main looper until [cond] holds; fails after 10 s. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            // check throws after ten seconds, so a background result that never arrives fails the
            // test instead of hanging it.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun DetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun DetailActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun DetailActivity.started(): Intent? = shadowOf(this).nextStartedActivity
    /**
     * Gives the drawable resource a view's background came from; chip_selected marks the chosen
     * rating.
     */
    private fun bg(v: View) = shadowOf(v.background).createdFromResId
    private fun watch(key: String, s: Int, e: Int) = WatchActivity.intent(app, key, s, e).toUri(0)

    @Test
    fun movieOpensWithDetailsAndPlays() {
        val a = open("movie:9001").get()
        // The overview arrives from TMDB, so waiting for it waits for the background load. The
        // meta line shows the year, the rating with one decimal and the type.
        until { a.text(R.id.detail_overview).isNotEmpty() }
        assertEquals("The Iron Harbor", a.text(R.id.detail_title))
        assertEquals("2023  •  ★ 7.4  •  Movie", a.text(R.id.detail_meta))
        assertEquals("A harbour pilot races a storm to stop a stolen freighter.", a.text(R.id.detail_overview))
        assertEquals("Action  •  Thriller", a.text(R.id.detail_genres))
        assertEquals("Streaming on Netflix", a.text(R.id.detail_providers))
        a.tap(R.id.detail_play)
        // A movie plays as season 1, episode 1.
        assertEquals(watch("movie:9001", 1, 1), a.started()!!.toUri(0))
        a.tap(R.id.detail_trailer)
        var trailer: Intent? = null
        // The trailer key is fetched in the background, so the started intent is polled for. It
        // opens a YouTube watch URL built from the key.
        until { a.started()?.also { trailer = it } != null }
        assertEquals(Intent.ACTION_VIEW, trailer!!.action)
        assertEquals("https://www.youtube.com/watch?v=ih_trailer", trailer!!.dataString)
    }

    @Test
    fun myListAndRatingsToggle() {
        // The activity reads the watchlist and rating when it opens. Rating 2 highlights love, and
        // tapping the selected rating again clears it to 0.
        Prefs.toggleWatchlist(app, "movie:9002")
        Prefs.setRating(app, "movie:9002", 2)
        val a = open("movie:9002").get()
        val (down, up, love) = listOf(R.id.detail_rate_down, R.id.detail_rate_up, R.id.detail_rate_love).map { a.findViewById<View>(it) }
        fun shown() = listOf(down, up, love).map { bg(it) == R.drawable.chip_selected }
        assertEquals("✓ In My List", a.text(R.id.detail_mylist))
        assertEquals(listOf(false, false, true), shown())
        a.tap(R.id.detail_mylist)
        assertEquals("+ My List", a.text(R.id.detail_mylist))
        assertFalse(Prefs.isInWatchlist(app, "movie:9002"))
        up.performClick()
        assertEquals(1 to listOf(false, true, false), Prefs.rating(app, "movie:9002") to shown())
        up.performClick()
        assertEquals(0 to listOf(false, false, false), Prefs.rating(app, "movie:9002") to shown())
        down.performClick()
        assertEquals(-1, Prefs.rating(app, "movie:9002"))
    }

    @Test
    fun tmdbFallbacksAndOutage() {
        // No catalogue providers: TMDB's list; no video: a toast.
        val a = open("movie:9002").get()
        until { a.text(R.id.detail_providers).isNotEmpty() }
        assertEquals("Streaming on Prime Video", a.text(R.id.detail_providers))
        a.tap(R.id.detail_trailer)
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No trailer for this title.", ShadowToast.getTextOfLatestToast())
        // With the server stopped, tv:9101's overview, genres and seasons stay empty, but
        // providers still appear and the watchlist still toggles.
        stubs.stop()
        val b = open("tv:9101").get()
        until { b.text(R.id.detail_providers).isNotEmpty() }
        assertEquals("", b.text(R.id.detail_overview) + b.text(R.id.detail_genres))
        assertEquals(0, b.findViewById<LinearLayout>(R.id.detail_seasons).childCount)
        b.tap(R.id.detail_mylist)
        assertTrue(Prefs.isInWatchlist(app, "tv:9101"))
    }

    @Test
    fun tvShowListsSeasonsAndEpisodes() {
        Prefs.markEpisodeWatched(app, "tv:9101", 1, 2)
        // The continue entry at 2x1 sets the Play target, while the season strip still opens on
        // season 1.
        Prefs.saveContinueWatching(app, ContinueEntry("tv:9101", 2, 1, 1L))
        val c = open("tv:9101")
        val a = c.get()
        val rv = a.findViewById<RecyclerView>(R.id.detail_episodes)
        fun names() = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.episode_name).text.toString() }
        until { rv.childCount == 3 }
        val seasons = a.findViewById<LinearLayout>(R.id.detail_seasons)
        assertEquals(listOf("Season 1", "Season 2"), (0..1).map { (seasons.getChildAt(it) as TextView).text.toString() })
        assertEquals(R.drawable.chip_selected, bg(seasons.getChildAt(0)))
        assertEquals(listOf("First Light", "Low Tide  ✓ Watched", "The Wreck"), names())
        Prefs.markEpisodeWatched(app, "tv:9101", 1, 3)
        // Pausing and resuming reloads the watched marks, so an episode marked while away shows as
        // watched.
        c.pause().resume()
        until { names()[2] == "The Wreck  ✓ Watched" }
        seasons.getChildAt(1).performClick()
        until { names() == listOf("Fog Bank", "Undertow") }
        // The second episode of season 2 plays 2x2, while Play follows the continue entry to 2x1.
        rv.getChildAt(1).performClick()
        assertEquals(watch("tv:9101", 2, 2), a.started()!!.toUri(0))
        a.tap(R.id.detail_play)
        assertEquals(watch("tv:9101", 2, 1), a.started()!!.toUri(0))
    }

    @Test
    fun downloadStartsForThePlayTargetAndTellsItsEvents() {
        Prefs.saveContinueWatching(app, ContinueEntry("tv:9101", 2, 1, 1L))
        val a = open("tv:9101").get()
        a.tap(R.id.detail_download)
        // With no captured stream, the download goes to DownloadPrepActivity for the Play target
        // 2x1. With a stream recorded for movie:9009, the file is downloaded directly from the
        // server.
        assertEquals(DownloadPrepActivity.intent(app, "tv:9101", 2, 1).toUri(0), a.started()!!.toUri(0))
        StreamCapture.record("movie:9009", 1, 1, "${stubs.streamBase}/media/qr-300000.mp4")
        val m = open("movie:9009").get()
        m.tap(R.id.detail_download)
        until { m.text(R.id.detail_download) == "✓ Downloaded" }
        assertEquals("Downloaded — find it in Downloads.", ShadowToast.getTextOfLatestToast())
        // With Wi-Fi-only on, the download is refused with a toast and the button shows ⬇ Download
        // again.
        Prefs.setWifiOnlyDownloads(app, true)
        m.tap(R.id.detail_download)
        until { ShadowToast.getTextOfLatestToast().contains("Wi-Fi only") }
        assertEquals("⬇ Download", m.text(R.id.detail_download))
    }

    @Test
    fun unknownKeyFinishesAndUnreleasedOffersNoPlayOrDownload() {
        // movie:1 is not in the catalogue, so the activity finishes at once with a toast. The
        // unreleased movie:9008 opens but hides Play and Download.
        val gone = open("movie:1").get()
        assertTrue(gone.isFinishing)
        assertEquals("This title is no longer available.", ShadowToast.getTextOfLatestToast())
        val a = open("movie:9008").get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.detail_play).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.detail_download).visibility)
    }
}
