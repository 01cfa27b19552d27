/*
 * Opens a done download record and plays its saved file in a VideoView, drawing subtitle cues
 * itself in a TextView. onCreate checks the record and file, parses one subtitle file into cues
 * and starts playback. The tick runnable then reads the playback position every 250 ms on the main
 * looper and shows the matching cue. onResume starts the tick, and onPause and onDestroy remove
 * it, so it only runs while the screen is in front. Completion and the CC toggle write back to
 * Prefs.
 */
package top.showbox.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import top.showbox.app.R
import top.showbox.app.data.AutoDownloads
import top.showbox.app.data.CatalogueStore
import top.showbox.app.data.DownloadsStore
import top.showbox.app.data.HistoryEntry
import top.showbox.app.data.Prefs

/**
 * Plays a finished download from its folder (video.mp4 or the saved index.m3u8) in a VideoView
 * with the platform playback controls. The record's subtitle file in the preferred language (else
 * the first one) is shown over the video, in step with the playback position, while CC is on.
 * Reaching the end marks a TV episode watched and lets Smart Downloads remove the download.
 */
class OfflinePlayerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ID = "record_id"
        /** How often the subtitle overlay follows the playback position. */
        private const val TICK_MS = 250L

        fun intent(context: Context, recordId: String): Intent =
            Intent(context, OfflinePlayerActivity::class.java).putExtra(EXTRA_ID, recordId)
    }

    /** One subtitle cue: shown from [start] (inclusive) to [end] (exclusive), in ms. */
    private class Cue(val start: Long, val end: Long, val text: String)

    private lateinit var videoView: VideoView
    private lateinit var subtitleView: TextView
    /**
     * Kept in file order; when empty, the tick never starts.
     */
    private var cues: List<Cue> = emptyList()
    /**
     * Read from Prefs in onCreate and flipped by the CC button; the tick reads it on every run.
     */
    private var subtitlesOn = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every TICK_MS until removed, so a single post keeps it going.
     */
    private val tick = object : Runnable {
        override fun run() {
            val pos = videoView.currentPosition.toLong()
            // The first cue covering the position wins, so with overlapping cues only one shows,
            // and between cues the text is cleared. Example: a 1000–3500 ms cue shows at 1200 ms
            // and clears at 3500.
            subtitleView.text = if (subtitlesOn) cues.firstOrNull { pos >= it.start && pos < it.end }?.text ?: "" else ""
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val record = DownloadsStore.get(this, intent.getStringExtra(EXTRA_ID) ?: "")
        // dir and file stay null without a record; the check below stops before they are used.
        val dir = record?.let { DownloadsStore.dirFor(this, it.id) }
        val file = record?.let { File(dir, it.fileName) }
        // Same wording as the Downloads panel uses when the player can't be opened.
        if (record == null || record.state != "done" || file?.isFile != true) {
            Toast.makeText(
                this,
                "This download can't be opened — it may be damaged. Delete it and download it again.",
                Toast.LENGTH_LONG,
            ).show()
            finish()
            return
        }
        setContentView(R.layout.activity_offline_player)
        // Loaded only to learn whether the key is a TV show. A key no longer in the catalogue is
        // treated as a movie, so its season line is hidden and nothing is marked watched.
        CatalogueStore.load(this)
        val isTv = CatalogueStore.title(record.key)?.isTv == true

        findViewById<TextView>(R.id.offline_title).text = record.title
        findViewById<TextView>(R.id.offline_meta).apply {
            text = "S${record.season} · E${record.episode}"
            visibility = if (isTv) View.VISIBLE else View.GONE
        }
        findViewById<ImageView>(R.id.offline_back).setOnClickListener { finish() }

        subtitleView = findViewById(R.id.offline_subtitle_text)
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.subtitleSizeSp(this))
        subtitlesOn = Prefs.subtitlesEnabled(this)
        // The preferred language wins, else the record's first subtitle; only this one file is
        // parsed.
        val sub = record.subtitles.firstOrNull { it.lang == Prefs.subtitleLang(this) } ?: record.subtitles.firstOrNull()
        // An unreadable subtitle file leaves the video without subtitles.
        if (sub != null) cues = try { parseCues(File(dir, sub.file).readText()) } catch (_: Exception) { emptyList() }
        val cc = findViewById<Button>(R.id.offline_cc)
        // The CC button shows whenever the record lists subtitles, even if the chosen file yielded
        // no cues.
        cc.visibility = if (record.subtitles.isEmpty()) View.GONE else View.VISIBLE
        cc.setBackgroundResource(if (subtitlesOn) R.drawable.chip_selected else R.drawable.chip_normal)
        cc.setOnClickListener {
            // The choice is saved to Prefs, so it carries over to later playback.
            subtitlesOn = !subtitlesOn
            Prefs.setSubtitlesEnabled(this, subtitlesOn)
            cc.setBackgroundResource(if (subtitlesOn) R.drawable.chip_selected else R.drawable.chip_normal)
            // Cleared at once rather than on the next tick.
            if (!subtitlesOn) subtitleView.text = ""
        }

        videoView = findViewById(R.id.offline_video)
        videoView.setMediaController(MediaController(this))
        // Runs only when playback reaches the end, not when the user leaves early.
        videoView.setOnCompletionListener {
            if (isTv) Prefs.markEpisodeWatched(this, record.key, record.season, record.episode)
            AutoDownloads.maybeDeleteWatched(this, record)
            finish()
        }
        videoView.setVideoPath(file.absolutePath)
        videoView.start()
        // History is added as soon as playback starts, whether or not it is finished.
        Prefs.addHistory(this, HistoryEntry(record.key, record.season, record.episode, System.currentTimeMillis()))
    }

    override fun onResume() {
        super.onResume()
        // Nothing to follow without cues (this also covers a record that failed to open).
        if (cues.isNotEmpty()) handler.post(tick)
    }

    override fun onPause() {
        // Removed before super, so no tick runs while paused.
        handler.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    /**
     * Reads WebVTT or SRT: blocks split by blank lines; a block's timing line holds "-->", the
     * lines after it are the cue text. Blocks without timing (the WEBVTT header, NOTE, STYLE) and
     * blocks with unreadable times are skipped.
     */
    private fun parseCues(text: String): List<Cue> =
        text.replace("\r\n", "\n").split(Regex("\n\\s*\n")).mapNotNull { block ->
            val lines = block.trim('\n').lines()
            // The timing line may follow an SRT index line; any lines before it are ignored.
            val at = lines.indexOfFirst { "-->" in it }
            if (at < 0) return@mapNotNull null
            // Start and end text are taken from either side of the arrow.
            val (from, to) = lines[at].split("-->")
            // Example: "00:00:01.000 --> 00:00:03.500 align:start" ends at 3500 ms, with the
            // settings after the space cut off.
            try {
                // Cue settings after the end time ("align:start …") are dropped; so is inline markup.
                Cue(parseTime(from), parseTime(to.trim().substringBefore(' ')),
                    lines.drop(at + 1).joinToString("\n").replace(Regex("<[^>]+>"), ""))
            } catch (_: NumberFormatException) { null }
        }

    /** "hh:mm:ss.mmm", "mm:ss.mmm" or SRT's "hh:mm:ss,mmm" to milliseconds. */
    private fun parseTime(s: String): Long {
        // SRT's comma becomes a dot, and every colon part but the last is folded into whole
        // minutes.
        val parts = s.trim().replace(',', '.').split(':')
        // For "00:01:02,500", the fold gives 0 and then 1, so 1 minute.
        val minutes = parts.dropLast(1).fold(0L) { acc, p -> acc * 60 + p.toLong() }
        // That minute plus round(2.5 × 1000) gives 60 000 + 2 500 = 62 500 ms. A part that is not
        // a number throws NumberFormatException, which parseCues turns into a skipped block.
        return minutes * 60_000 + Math.round(parts.last().toDouble() * 1000)
    }
}
