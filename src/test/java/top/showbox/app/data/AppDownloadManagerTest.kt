/*
 * Robolectric tests of AppDownloadManager against the stub's StreamHost. They cover direct
 * downloads from a captured URL, downloads carried through a live WebView page's fetch bridge, a
 * refused stream, the Wi-Fi-only and no-capture paths, and startup cleanup of stale records. run
 * collects DownloadEvents and pumps the main looper until a terminal event, answering the page's
 * fetch requests itself. checkMovie and checkEpisode then compare saved files byte for byte with
 * what StreamHost serves. A new stub server starts for each test and stops after it.
 */
package top.showbox.app.data

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import java.io.File
import java.time.Duration
import java.util.Base64
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import top.showbox.app.ui.DownloadPrepActivity
import top.showbox.app.ui.FetchBridge
import top.showbox.app.ui.LiveSession
import top.showbox.stubs.StreamHost
import top.showbox.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AppDownloadManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var stubs: StubServer.Running
    private lateinit var base: String
    /**
     * A plain activity serves as the context start needs, and the tests inspect the activities it
     * launches.
     */
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before fun up() { stubs = StubServer.start(); base = stubs.streamBase }
    @After fun down() = stubs.stop()

    /**
     * Only key, type, id and name vary. rec fails the test when no record exists.
     */
    private fun movie(n: Int) = Title("movie:$n", "movie", n, "M$n", 2020, 7.0, "", null, "s")
    private fun show(n: Int) = Title("tv:$n", "tv", n, "S$n", 2020, 7.0, "", null, "s")
    private fun rec(t: Title, s: Int = 1, e: Int = 1) = DownloadsStore.get(ctx, AppDownloadManager.recordId(t, s, e))!!
    private fun dir(t: Title, s: Int = 1, e: Int = 1) = DownloadsStore.dirFor(ctx, AppDownloadManager.recordId(t, s, e))

    /** Idles the main looper (virtual time runs on) until the last event ends the download; [page] plays the page. */
    private fun run(page: WebView? = null, go: ((DownloadEvent) -> Unit) -> Unit): List<DownloadEvent> {
        // Events append through the callback passed to go, and looping stops once the last event
        // is Done, Failed or Unavailable. Each pass advances virtual time by 5 seconds, so the
        // code's timeouts elapse quickly under a 30-second wall-clock limit.
        val ev = mutableListOf<DownloadEvent>()
        go { ev += it }
        val end = System.currentTimeMillis() + 30_000
        var answered = 0
        while (ev.lastOrNull().let { it !is DownloadEvent.Done && it !is DownloadEvent.Failed && it !is DownloadEvent.Unavailable }) {
            check(System.currentTimeMillis() < end) { "timed out: $ev" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // The page's last script is matched for `var id = N, url = "..."`. Each new id is
            // answered once, since the same script stays visible across passes. JSONArray
            // unescapes the quoted URL, and the whole file goes out as one base64 chunk with
            // status 200.
            val m = page?.let { Regex("var id = (\\d+), url = (\"[^\"]*\")").find(shadowOf(it).lastEvaluatedJavascript ?: "") }
            if (m != null && m.groupValues[1].toInt() != answered) {
                val id = m.groupValues[1].toInt().also { answered = it }
                val bridge = shadowOf(page).getJavascriptInterface("WebFetchBridge") as FetchBridge
                val b = StreamHost.bytesFor(JSONArray("[${m.groupValues[2]}]").getString(0))!!
                bridge.onMeta(id, 200, b.size.toLong())
                bridge.onChunk(id, 0, Base64.getEncoder().encodeToString(b))
                bridge.onDone(id, b.size.toLong(), 200, "")
            }
            Thread.sleep(5)
        }
        // Every download must start with Resolving.
        assertEquals(DownloadEvent.Resolving, ev.first())
        return ev
    }

    private fun checkMovie(t: Title, url: String, ev: List<DownloadEvent>) {
        // Subtitles are expected in the order en, es, although they were recorded es then en. Line
        // index 2 of the first file holds its first cue text.
        assertTrue(ev.any { it is DownloadEvent.Progress })
        val r = (ev.last() as DownloadEvent.Done).record
        assertEquals(r, rec(t))
        assertEquals("done" to "mp4", r.state to r.kind)
        assertArrayEquals(StreamHost.bytesFor(url), File(dir(t), "video.mp4").readBytes())
        assertEquals(listOf("en", "es"), r.subtitles.map { it.lang })
        assertEquals("[en] m line 1", File(dir(t), r.subtitles[0].file).readLines()[2])
    }

    /** The saved playlist names the chosen variant's segments, key and init file, and the joined subtitles. */
    private fun checkEpisode(t: Title, e: Int, h: Int) {
        val r = rec(t, 1, e)
        assertEquals("done" to "hls", r.state to r.kind)
        val idx = File(dir(t, 1, e), "index.m3u8").readText()
        // Segment lines are the non-blank, non-# lines. At 1080 they are .m4s, and URI= attributes
        // name key.bin then init.mp4. Lower variants use .ts and have no URI attributes. One
        // English subtitle track must hold cues 1, 2 and 3 in order.
        val segs = idx.lines().filter { it.isNotBlank() && !it.startsWith("#") }
        assertEquals(StreamHost.SEGMENTS, segs.size)
        val ext = if (h == 1080) "m4s" else "ts"
        segs.forEachIndexed { i, s -> assertArrayEquals(StreamHost.bytesFor("hls/s/$h/seg$i.$ext"), File(dir(t, 1, e), s).readBytes()) }
        val extra = Regex("URI=\"([^\"]+)\"").findAll(idx).map { File(dir(t, 1, e), it.groupValues[1]).readBytes().toList() }
        assertEquals((if (h == 1080) listOf("key.bin", "init.mp4") else listOf()).map { StreamHost.bytesFor("hls/s/$h/$it")!!.toList() }, extra.toList())
        assertEquals("English", r.subtitles.single().name)
        val cues = Regex("cue (\\d)").findAll(File(dir(t, 1, e), r.subtitles[0].file).readText()).map { it.groupValues[1] }
        assertEquals(listOf("1", "2", "3"), cues.toList())
    }

    @Test
    fun movieAndEpisodeDownloadThroughStartAtEachQuality() {
        val m = movie(9001)
        val url = "$base/media/m-300000.mp4"
        StreamCapture.record(m.key, 1, 1, url)
        listOf("es.vtt", "en.srt").forEach { StreamCapture.recordSubtitle(m.key, 1, 1, "$base/subs/m.$it") }
        checkMovie(m, url, run { e ->
            AppDownloadManager.start(act, m, 1, 1, false, e)
            // While the first start runs the id counts as downloading, so a second start of that
            // id must never call its callback.
            assertTrue(AppDownloadManager.isDownloading(AppDownloadManager.recordId(m, 1, 1)))
            AppDownloadManager.start(act, m, 1, 1, false) { error("second start of the same id ran") }
        })
        val tv = show(9101)
        // withIndex numbers the episodes 0 to 3 for qualities 360 to 1080. maxOf makes 360 expect
        // the 480 variant.
        for ((e, q) in listOf(360, 480, 720, 1080).withIndex()) {
            Prefs.setDownloadQuality(ctx, "$q")
            StreamCapture.record(tv.key, 1, e, "$base/hls/s/master.m3u8")
            run { AppDownloadManager.start(act, tv, 1, e, true, it) }
            checkEpisode(tv, e, maxOf(q, 480))
        }
    }

    @Test
    fun liveSessionDownloadsThroughThePage() {
        val wv = WebView(act)
        // No stream is captured for these titles. The URL arrives as a sniffer-resolved stream,
        // and run(wv) feeds its bytes through the page's bridge.
        val session = LiveSession.wrap(wv) { true }
        val m = movie(9002)
        val url = "$base/media/m-200000.mp4"
        listOf("es.vtt", "en.srt").forEach { StreamCapture.recordSubtitle(m.key, 1, 1, "$base/subs/m.$it") }
        val ev = run(wv) { AppDownloadManager.startWithLiveSession(act, m, 1, 1, session, ResolvedStream(url, ResolvedStream.Source.SNIFFER, ""), it) }
        checkMovie(m, url, ev)
        val tv = show(9102)
        Prefs.setDownloadQuality(ctx, "1080")
        run(wv) { AppDownloadManager.startWithLiveSession(act, tv, 1, 2, session, ResolvedStream("$base/hls/s/master.m3u8", ResolvedStream.Source.SNIFFER, ""), it) }
        checkEpisode(tv, 2, 1080)
    }

    @Test
    fun refusedStreamIsDroppedResolvedAgainAndFails() {
        val m = movie(9003)
        // The deny path answers 403. The failure reason lands in the record, and the stale capture
        // is dropped.
        StreamCapture.record(m.key, 1, 1, "$base/deny/m.mp4")
        // The fresh capture (EmbedSniffer) finds nothing once its page times out.
        val ev = run { AppDownloadManager.start(act, m, 1, 1, false, it) }
        val reason = "The video host refused the download (HTTP 403)."
        assertEquals(DownloadEvent.Failed(reason), ev.last())
        assertEquals("failed" to reason, rec(m).state to rec(m).reason)
        assertNull(StreamCapture.get(m.key, 1, 1))
    }

    @Test
    fun wifiOnlyOffWifiIsUnavailableAndManualWithoutCaptureOpensPrep() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        Prefs.setWifiOnlyDownloads(ctx, true)
        val m = movie(9004)
        StreamCapture.record(m.key, 1, 1, "$base/media/m-100.mp4")
        val session = LiveSession.wrap(WebView(act)) { true }
        val ev = mutableListOf<DownloadEvent>()
        AppDownloadManager.start(act, m, 1, 1, true) { ev += it }
        AppDownloadManager.startWithLiveSession(act, m, 1, 1, session, ResolvedStream("$base/media/m-100.mp4", ResolvedStream.Source.SNIFFER, "")) { ev += it }
        shadowOf(Looper.getMainLooper()).idle()
        // Off Wi-Fi with the setting on, each entry point emits exactly one Unavailable mentioning
        // Wi-Fi, and no record is stored.
        assertEquals(2, ev.count { it is DownloadEvent.Unavailable && it.reason.contains("Wi-Fi") })
        assertEquals(2, ev.size)
        assertNull(DownloadsStore.get(ctx, AppDownloadManager.recordId(m, 1, 1)))

        Prefs.setWifiOnlyDownloads(ctx, false)
        val tv = show(9103)
        // With nothing captured, start with true opens DownloadPrepActivity carrying the title
        // key, season and episode, and registers no download.
        AppDownloadManager.start(act, tv, 2, 3, true) { ev += it }
        val i = shadowOf(act).nextStartedActivity
        assertEquals(DownloadPrepActivity::class.java.name, i.component!!.className)
        assertEquals(listOf<Any?>("tv:9103", 2, 3), listOf(i.getStringExtra("title_key"), i.getIntExtra("season", 0), i.getIntExtra("episode", 0)))
        assertTrue(!AppDownloadManager.isDownloading(AppDownloadManager.recordId(tv, 2, 3)))
    }

    @Test
    fun staleRecordsFailAtStartupOnceCleanupAndReportFailed() {
        fun r(id: String, state: String) = DownloadRecord(id, "movie:9005", 1, 1, "T", "mp4", id, 0, 1, state, 5)
        listOf(r("a", "downloading"), r("b", "resolving"), r("c", "done"), r("d", "done")).forEach { DownloadsStore.upsert(ctx, it) }
        File(DownloadsStore.dirFor(ctx, "d").apply { mkdirs() }, "video.mp4").writeText("v")
        AppDownloadManager.cleanupStaleRecords(ctx)
        // Interrupted states become failed with a reason. A done record with no video file is
        // removed, while one with video.mp4 stays.
        for (id in listOf("a", "b")) assertTrue(DownloadsStore.get(ctx, id)!!.let { it.state == "failed" && it.reason.isNotEmpty() })
        assertNull(DownloadsStore.get(ctx, "c"))
        assertEquals("done", DownloadsStore.get(ctx, "d")!!.state)
        DownloadsStore.upsert(ctx, r("c", "done"))
        // A second cleanup in the same process leaves the reinserted record alone.
        AppDownloadManager.cleanupStaleRecords(ctx)
        assertEquals("done", DownloadsStore.get(ctx, "c")!!.state)

        val m = movie(9006)
        // reportFailed writes a failed record but does not overwrite one already done.
        AppDownloadManager.reportFailed(ctx, m, 1, 1, "Download cancelled")
        assertEquals("failed" to "Download cancelled", rec(m).state to rec(m).reason)
        DownloadsStore.upsert(ctx, rec(m).copy(state = "done"))
        AppDownloadManager.reportFailed(ctx, m, 1, 1, "Download cancelled")
        assertEquals("done", rec(m).state)
    }
}
