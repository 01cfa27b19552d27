/*
 * Covers the rule-based parts of the data layer: genre-scored recommendations, the guards in front
 * of automatic downloads, and StreamCapture's per-episode URL memory and URL classification. setUp
 * reloads the catalogue and ensures the main profile; tearDown clears the TMDB base property and
 * kidsMode. The download tests build a real Activity and clear one guard at a time. Each failing
 * guard must stop the worker without posting to the main looper, and only when every guard passes
 * does a start reach the UI thread.
 */
package top.showbox.app.data

import android.app.Activity
import android.os.Looper
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import top.showbox.app.awaitThreads
import top.showbox.app.network
import top.showbox.app.reloadCatalogue
import top.showbox.app.stub

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun keys(l: List<Title>) = l.map { it.key }

    @Before fun setUp() {
        reloadCatalogue(app)
        Prefs.ensureDefaultProfile(app)
    }

    @After fun tearDown() {
        System.clearProperty("showbox.tmdb.base")
        CatalogueStore.kidsMode = false
    }

    @Test fun recommendationsScoreGenresFromHistoryAndRatingsAndDropDislikes() {
        Prefs.addHistory(app, HistoryEntry("movie:9002", 1, 1, 1000))
        Prefs.setRating(app, "movie:9004", 1)
        Prefs.setRating(app, "movie:9003", 2)
        Prefs.setRating(app, "tv:9104", -1)
        // Watched, liked and loved titles feed genre scores. Rated titles can come back as
        // recommendations themselves, while the watched movie:9002 and the disliked tv:9104 are
        // left out. The count argument caps the size of the list.
        val recs = keys(Recommendations.forProfile(app, 20))
        assertEquals(listOf("movie:9004", "movie:9003", "movie:9009", "tv:9103"), recs.take(4))
        assertFalse(recs.any { it in setOf("movie:9002", "tv:9104", "tv:9101") })
        assertEquals(5, Recommendations.forProfile(app, 5).size)
    }

    @Test fun recommendationsFallBackToTrending() {
        val trending = keys(CatalogueStore.trendingMovies())
        // With no history or ratings the result is the head of trending. A history entry for a key
        // missing from the catalogue adds no genres, so the default of twelve is still trending.
        assertEquals(trending.take(3), keys(Recommendations.forProfile(app, 3)))
        Prefs.addHistory(app, HistoryEntry("movie:424242", 1, 1, 1000))
        assertEquals(trending.take(12), keys(Recommendations.forProfile(app)))
        CatalogueStore.kidsMode = true
        Prefs.addHistory(app, HistoryEntry("tv:9102", 1, 1, 900_000))
        Prefs.setRating(app, "movie:9006", -1)
        // In kids mode, with one kids show watched and one kids movie disliked, nothing is left to
        // recommend. pickRandom still draws from the kids-safe movies.
        assertEquals(emptyList<String>(), keys(Recommendations.forProfile(app, 30)))
        assertTrue(Recommendations.pickRandom(app)!!.key in setOf("movie:9006", "movie:9007"))
    }

    private val tv = Title("tv:2001", "tv", 2001, "Crown of Ashes", 2019, 8.0, "", null, "", "en", listOf(18))

    /** True when the worker handed a start() to the UI thread. */
    private fun started(block: () -> Unit): Boolean {
        // The main queue is emptied first, so a non-idle looper after awaitThreads can only come
        // from work that block posted.
        shadowOf(Looper.getMainLooper()).idle()
        awaitThreads(block)
        return !shadowOf(Looper.getMainLooper()).isIdle
    }

    /**
     * Stores a finished download under the id AppDownloadManager uses for that episode, so the
     * guards treat it as already done. Returns that id so the record can be removed.
     */
    private fun done(a: Activity, t: Title, s: Int, e: Int) = AppDownloadManager.recordId(t, s, e).also {
        DownloadsStore.upsert(a, DownloadRecord(it, t.key, s, e, t.title, "mp4", it, 1, 1, "done", 100))
    }

    @Test fun nextEpisodeDownloadStopsAtEachGuard() {
        System.setProperty("showbox.tmdb.base", stub.tmdbBase)
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val next = { t: Title, s: Int, e: Int -> started { AutoDownloads.maybeDownloadNextEpisode(a, t, s, e) } }
        // Each assertion message names the guard that should stop the worker. The guards are
        // cleared in this order so that only the named one is failing at each step.
        assertFalse("smart downloads off", next(tv, 1, 1))
        Prefs.setSmartDownloads(a, true)
        assertFalse("offline", next(tv, 1, 1))
        network(a, true)
        Prefs.setWifiOnlyDownloads(a, true)
        assertFalse("not on Wi-Fi", next(tv, 1, 1))
        Prefs.setWifiOnlyDownloads(a, false)
        assertFalse("movie", next(CatalogueStore.title("movie:9001")!!, 1, 1))
        // Before any stats are registered, the downloads folder reports too little space. 200 000
        // blocks × 4096 bytes is about 819 MB, which passes the 500 MB guard.
        assertFalse("under 500 MB free", next(tv, 1, 1))
        ShadowStatFs.registerStats(DownloadsStore.downloadsDir(a), 200_000, 200_000, 200_000)
        // tv:2001's season 1 has three episodes on the server, so 1x3 has no next episode, and
        // there is no season 7.
        assertFalse("last of season", next(tv, 1, 3))
        assertFalse("no such season", next(tv, 7, 1))
        // The episode after 1x1 is 1x2. While 1x2 is recorded as done the worker stops; removing
        // the record lets it start.
        val id = done(a, tv, 1, 2)
        assertFalse("already done", next(tv, 1, 1))
        DownloadsStore.remove(a, id)
        assertTrue(next(tv, 1, 1))
    }

    @Test fun downloadsForYouStopsAtEachGuard() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val forYou = { started { AutoDownloads.maybeDownloadsForYou(a) } }
        assertFalse("switched off", forYou())
        Prefs.setDownloadsForYou(a, true)
        assertFalse("offline", forYou())
        network(a, true)
        ShadowStatFs.registerStats(DownloadsStore.downloadsDir(a), 200_000, 200_000, 200_000)
        // At about 819 MB the 1 GB guard still fails; 300 000 blocks, about 1.23 GB, clears it.
        assertFalse("under 1 GB free", forYou())
        ShadowStatFs.registerStats(DownloadsStore.downloadsDir(a), 300_000, 300_000, 300_000)
        // Marking every trending movie done leaves no pick to download.
        for (t in CatalogueStore.trendingMovies()) done(a, t, 1, 1)
        assertFalse("all picks done", forYou())
        val first = DownloadsStore.all(a).first()
        // maybeDeleteWatched leaves the record alone while smart downloads are off. With smart
        // downloads on it removes the record, which frees a pick, so forYou starts again.
        AutoDownloads.maybeDeleteWatched(a, first)
        assertEquals(first, DownloadsStore.get(a, first.id))
        Prefs.setSmartDownloads(a, true)
        AutoDownloads.maybeDeleteWatched(a, first)
        assertNull(DownloadsStore.get(a, first.id))
        assertTrue(forYou())
    }

    @Test fun streamCaptureCapsEntriesClassifiesUrlsAndGuessesLanguage() {
        // A nanoTime-based key cannot collide with entries recorded by other tests.
        val k = "movie:" + System.nanoTime()
        StreamCapture.record(k, 1, 1, "https://h/first.m3u8")
        // An empty URL does not replace the one already recorded.
        StreamCapture.record(k, 1, 1, "")
        assertEquals("https://h/first.m3u8", StreamCapture.get(k, 1, 1))
        // Fifty more episodes bring the total to 51, so the oldest, episode 1, is evicted, while
        // episode 2 stays.
        for (i in 2..51) StreamCapture.record(k, 1, i, "https://h/$i.mp4")
        assertNull(StreamCapture.get(k, 1, 1))
        assertEquals("https://h/2.mp4", StreamCapture.get(k, 1, 2))

        // The repeated s13 is not added a second time. Thirteen distinct URLs over a limit of
        // twelve drop the oldest, s1.
        for (i in 1..13) StreamCapture.recordSubtitle(k, 1, 1, "https://h/s$i.vtt")
        StreamCapture.recordSubtitle(k, 1, 1, "https://h/s13.vtt")
        assertEquals((2..13).map { "https://h/s$it.vtt" }, StreamCapture.subtitles(k, 1, 1).map { it.url })

        val urls = listOf("https://h/v.MPD?x=1", "https://h/play?f=master.m3u8", "https://h/v.mp4", "https://h/v.mp4.html", "https://h/x.srt?t=1", "https://h/captions/7")
        // Stream URLs are recognised by extension regardless of case or query, or by a stream name
        // inside the query. .mpd counts as a stream but not as downloadable, and .mp4.html counts
        // as neither.
        assertEquals(listOf(true, true, true, false, false, false), urls.map(StreamCapture::isStreamUrl))
        assertEquals(listOf(false, true, true, false, false, false), urls.map(StreamCapture::isDownloadableStreamUrl))
        // Subtitle URLs are recognised by a subtitle extension before the query, or by a captions
        // path.
        assertEquals(listOf(false, false, false, false, true, true), urls.map(StreamCapture::isSubtitleUrl))
        // A code is read from a dotted suffix of the file name or from a lang query value. The
        // last two give en even though fr appears as a folder name and inside a word.
        assertEquals(listOf("es", "fr", "en", "en"), listOf("https://h/subs/film.es.vtt", "https://h/sub.vtt?lang=fr", "https://h/fr/en/x.vtt",
            "https://h/french.vtt").map(StreamCapture::guessSubtitleLang))
    }
}
