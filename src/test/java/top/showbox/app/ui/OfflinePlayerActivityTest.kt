/*
 * Robolectric tests for the offline player. Each test writes a download record and its files under
 * DownloadsStore.dirFor, opens OfflinePlayerActivity for that record id, and checks the video
 * path, titles, history entry, end-of-playback handling and subtitle display. The end of playback
 * is simulated by calling the completion listener on the VideoView shadow directly. Subtitle
 * timing is driven by seeking the VideoView and advancing the main looper. Smart-downloads and
 * subtitle settings are written to Prefs before the activity opens.
 */
package top.showbox.app.ui

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import android.widget.VideoView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import top.showbox.app.R
import top.showbox.app.data.DownloadRecord
import top.showbox.app.data.DownloadsStore
import top.showbox.app.data.Prefs
import top.showbox.app.data.SubtitleFile

@RunWith(RobolectricTestRunner::class)
class OfflinePlayerActivityTest {
    /**
     * One application context shared by record, open and every Prefs call, so the activity and the
     * assertions see the same storage.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Writes a download: each entry in files becomes a file of that name holding the given text in
     * the record's folder. The record gets season 2, episode 3, the title "Show <id>" and progress
     * 100. By default there is a single video.mp4 whose content the tests never read.
     */
    private fun record(id: String, key: String, kind: String = "mp4", state: String = "done",
                       files: Map<String, String> = mapOf("video.mp4" to "v"), subs: List<SubtitleFile> = emptyList()) {
        // mkdirs first, because File.writeText does not create missing parent folders.
        val dir = DownloadsStore.dirFor(ctx, id).apply { mkdirs() }
        files.forEach { (name, text) -> dir.resolve(name).writeText(text) }
        DownloadsStore.upsert(ctx, DownloadRecord(id, key, 2, 3, "Show $id", kind, id, 1, 1, state, 100, subtitles = subs))
    }

    /**
     * setup() runs the activity through create, start and resume, so the player has already read
     * the record when the test looks.
     */
    private fun open(id: String) =
        Robolectric.buildActivity(OfflinePlayerActivity::class.java, OfflinePlayerActivity.intent(ctx, id)).setup().get()

    private fun complete(a: OfflinePlayerActivity) {
        val v = a.findViewById<VideoView>(R.id.offline_video)
        // Calls the completion listener the activity registered, with a null MediaPlayer, as if
        // playback reached the end.
        shadowOf(v).onCompletionListener.onCompletion(null)
    }

    @Test
    fun playsDownloadedMovieAndKeepsItAtEndWithSmartDownloadsOff() {
        record("m1", "movie:9001")
        val a = open("m1")
        assertTrue(shadowOf(a.findViewById<VideoView>(R.id.offline_video)).videoPath
            .endsWith(DownloadsStore.dirFor(ctx, "m1").resolve("video.mp4").path))
        assertEquals("Show m1", a.findViewById<TextView>(R.id.offline_title).text.toString())
        // Opening alone adds one history entry for the record's key.
        assertEquals("movie:9001", Prefs.history(ctx).single().key)
        complete(a)
        assertTrue(a.isFinishing)
        // With smart downloads off, reaching the end leaves the record, its file and the watched
        // state unchanged.
        assertEquals("done", DownloadsStore.get(ctx, "m1")?.state)
        assertTrue(DownloadsStore.dirFor(ctx, "m1").resolve("video.mp4").isFile)
        assertFalse(Prefs.isEpisodeWatched(ctx, "movie:9001", 2, 3))
    }

    @Test
    fun hlsEpisodeEndMarksWatchedAndSmartDownloadsRemovesIt() {
        Prefs.setSmartDownloads(ctx, true)
        record("t1", "tv:9101", kind = "hls", files = mapOf("index.m3u8" to "#EXTM3U"))
        val a = open("t1")
        // The hls kind makes the player use index.m3u8 in the record's folder instead of
        // video.mp4.
        assertTrue(shadowOf(a.findViewById<VideoView>(R.id.offline_video)).videoPath.endsWith("/t1/index.m3u8"))
        assertEquals("S2 · E3", a.findViewById<TextView>(R.id.offline_meta).text.toString())
        complete(a)
        // With smart downloads on, the end marks the episode watched and deletes both the record
        // and its folder.
        assertTrue(Prefs.isEpisodeWatched(ctx, "tv:9101", 2, 3))
        assertNull(DownloadsStore.get(ctx, "t1"))
        assertFalse(DownloadsStore.dirFor(ctx, "t1").exists())
    }

    @Test
    fun missingUnfinishedOrFilelessRecordToastsAndFinishes() {
        // Three failing cases: "none" has no record, d1 is still downloading, and g1 is done but
        // its folder is empty.
        record("d1", "movie:9002", state = "downloading")
        record("g1", "movie:9003", files = emptyMap())
        for (id in listOf("none", "d1", "g1")) {
            // Reset on each pass so the latest toast belongs to this open; the id is the assertion
            // message, naming the failing case.
            ShadowToast.reset()
            assertTrue(id, open(id).isFinishing)
            assertEquals("This download can't be opened — it may be damaged. Delete it and download it again.",
                ShadowToast.getTextOfLatestToast())
        }
        // None of the failed opens writes history.
        assertTrue(Prefs.history(ctx).isEmpty())
    }

    private fun cueAt(a: OfflinePlayerActivity, ms: Int): String {
        // Seeks, then lets 250 ms of main-looper time pass so a scheduled subtitle refresh can
        // show the cue for the new position.
        a.findViewById<VideoView>(R.id.offline_video).seekTo(ms)
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        return a.findViewById<TextView>(R.id.offline_subtitle_text).text.toString()
    }

    @Test
    fun subtitlesFollowPositionInChosenLanguageAndSizeAndCcTurnsThemOff() {
        // The VTT mixes a cue number, a cue setting after the times, italic tags, a NOTE block and
        // a short mm:ss.mmm time, where 01:05.000 is 65 000 ms.
        val vtt = "WEBVTT\n\n1\n00:00:01.000 --> 00:00:02.500 align:start\n<i>Bonjour</i>\nle monde\n\n" +
            "NOTE skip me\n\n01:05.000 --> 01:06.000\nEncore\n"
        // The SRT uses CRLF line ends and comma milliseconds; its second cue starts at
        // 01:00:00,000, which is 3 600 000 ms.
        val srt = "1\r\n00:00:01,000 --> 00:00:02,000\r\nHello\r\n\r\n2\r\n01:00:00,000 --> 01:00:01,000\r\nLater\r\n"
        record("s1", "movie:9001", files = mapOf("video.mp4" to "v", "fr.vtt" to vtt, "en.srt" to srt),
            subs = listOf(SubtitleFile("fr", "French", "fr.vtt"), SubtitleFile("en", "English", "en.srt")))
        Prefs.setSubtitlesEnabled(ctx, true)
        Prefs.setSubtitleSize(ctx, "large")
        val a = open("s1")
        val view = a.findViewById<TextView>(R.id.offline_subtitle_text)
        // Size "large" is expected to be 24sp; applyDimension converts that to pixels with the
        // activity's metrics, because textSize is in pixels.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, a.resources.displayMetrics), view.textSize, 0.01f)
        // 1500 ms falls inside 1000–2000, yet at exactly 2000 nothing shows, so a cue's end time
        // is excluded.
        assertEquals("Hello", cueAt(a, 1500))
        assertEquals("", cueAt(a, 2000))
        // 3_600_500 ms is one hour plus 500 ms, inside the second SRT cue.
        assertEquals("Later", cueAt(a, 3_600_500))
        // The CC button turns subtitles off in Prefs and clears the shown text at once.
        a.findViewById<TextView>(R.id.offline_cc).performClick()
        assertFalse(Prefs.subtitlesEnabled(ctx))
        assertEquals("", cueAt(a, 1500))

        Prefs.setSubtitlesEnabled(ctx, true)
        // With "de" set, which matches neither file, the next player shows the French track.
        Prefs.setSubtitleLang(ctx, "de")
        val b = open("s1")
        // 2400 ms falls inside 1000–2500; the tags are removed and the line break is kept.
        assertEquals("Bonjour\nle monde", cueAt(b, 2400))
        assertEquals("Encore", cueAt(b, 65_000))
        // 64 000 ms is before the second cue's 65 000 ms start, so nothing shows.
        assertEquals("", cueAt(b, 64_000))
    }
}
