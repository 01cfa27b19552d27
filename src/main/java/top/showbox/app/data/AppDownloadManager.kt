/*
 * Runs offline downloads on background threads, one per claimed record id, and keeps each id's
 * DownloadsStore record current as the download goes. start and startWithLiveSession both claim
 * the id and check the Wi-Fi-only setting. They then hand download a Fetcher and two stream
 * resolvers. download picks MP4 or HLS saving from the URL, retries once on a refusal, saves
 * subtitles and writes the final record. The active id set and the store are shared state, both
 * behind this object's lock, and every claim ends in a release through finish, wifiBlocked or the
 * manual hand-off.
 */
package top.showbox.app.data

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import top.showbox.app.ui.DownloadPrepActivity
import top.showbox.app.ui.EmbedSniffer
import top.showbox.app.ui.LiveSession

/**
 * Offline downloads of a movie or a TV episode into `showbox-downloads/<id>` ([DownloadsStore.dirFor]).
 *
 * A download resolves a stream URL, then saves it: an MP4 as `video.mp4` (resumed with a Range
 * request), an HLS stream as its segments plus any key/init file with `index.m3u8` rewritten to
 * them. Subtitles captured for the episode and the HLS subtitle renditions are saved beside it.
 * The [DownloadsStore] record is kept current throughout (resolving → downloading → done/failed),
 * since the Downloads panel polls it; events go to the caller on the main thread.
 *
 * [start] fetches directly with the cookies [StreamCapture] recorded and the player's Referer;
 * [startWithLiveSession] fetches everything through the player page's own session.
 */
object AppDownloadManager {
    /** The base URL the player page uses, sent as Referer. */
    private const val REFERER = "https://cinesrc.st/"
    private const val NO_STREAM = "No downloadable stream was found for this title. Try playing it online first."
    private const val WIFI_ONLY = "Downloads are set to Wi-Fi only. Connect to Wi-Fi to download."

    /** Ids this process is downloading now. */
    private val active = HashSet<String>()
    /**
     * Bound to the main looper, so every event the caller receives runs on the UI thread, whatever
     * thread the download is on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** A failure whose message is shown as is; [refused] when the host answered 401/403. */
    private class DownloadError(reason: String, val refused: Boolean = false) : Exception(reason)

    /** How one download reaches the host: a whole body, or an MP4 written to a file from its current length. */
    private class Fetcher(val bytes: (String) -> ByteArray, val mp4: (String, File, (Int, Long) -> Unit) -> Unit)

    /** One per movie ("movie_9001"), one per TV episode ("tv_9101_s1e2"); only letters, digits and '_' so it is a safe folder name. */
    fun recordId(title: Title, season: Int, episode: Int): String {
        // Every character outside ASCII letters and digits becomes '_', so punctuation in a key
        // never adds a folder level.
        val base = title.key.replace(Regex("[^A-Za-z0-9]"), "_")
        // Only TV ids carry the season and episode; a movie ignores both, so one movie always maps
        // to one record.
        return if (title.isTv) "${base}_s${season}e$episode" else base
    }

    /**
     * Shares this object's lock with claim, release and save, so a check never sees the set
     * mid-change.
     */
    @Synchronized
    fun isDownloading(id: String): Boolean = id in active

    /**
     * HashSet.add returns false for an id already present, which is what makes a second start of
     * the same id a no-op.
     */
    @Synchronized
    private fun claim(id: String): Boolean = active.add(id)

    /**
     * Must follow every successful claim: an id left in the set makes later starts of it return at
     * once and keeps cleanupStaleRecords from marking its record failed.
     */
    @Synchronized
    private fun release(id: String) { active.remove(id) }

    fun isWifi(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the capabilities are null, which counts as not Wi-Fi.
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /**
     * The page whose capture supplies a stream when nothing was recorded; a TV address carries the
     * season and episode as query parameters.
     */
    private fun embedUrl(title: Title, season: Int, episode: Int): String =
        if (title.isMovie) "https://cinesrc.st/embed/movie/${title.id}"
        else "https://cinesrc.st/embed/tv/${title.id}?s=$season&e=$episode"

    /**
     * Blocking (never on the main thread): the stream the online player captured, else a fresh
     * capture of the title's embed page; null when there is none.
     */
    fun resolveStream(activity: Activity, title: Title, season: Int, episode: Int): String? =
        StreamCapture.get(title.key, season, episode)
            ?: EmbedSniffer.capture(activity, embedUrl(title, season, episode), title.key, season, episode)

    /**
     * Downloads in the background with direct requests. A [manual] start with no captured stream
     * opens [DownloadPrepActivity], which captures from the visible player page; an automatic one
     * resolves with [resolveStream]. Starting an id already downloading does nothing.
     */
    fun start(activity: Activity, title: Title, season: Int, episode: Int, manual: Boolean, onEvent: (DownloadEvent) -> Unit) {
        val ctx = activity.applicationContext
        val id = recordId(title, season, episode)
        // Returns before anything else, so a second tap while this id runs neither emits events
        // nor touches its record.
        if (!claim(id)) return
        // Checked after claim because wifiBlocked releases the id itself when it refuses.
        if (wifiBlocked(ctx, id, StartPostReference(onEvent))) return
        // Read here, before any thread starts, so a manual start can decide at once whether the
        // prep screen is needed.
        val captured = StreamCapture.get(title.key, season, episode)
        if (manual && captured == null) {
            // The id is given back before the prep screen opens, since no download thread runs for
            // it from here.
            release(id)
            activity.startActivity(DownloadPrepActivity.intent(activity, title.key, season, episode))
            return
        }
        // Plain HttpURLConnection requests that carry the cookies StreamCapture recorded.
        val fetcher = Fetcher(::httpBytes, ::httpMp4)
        // Resolving can block on a page capture, so the whole download runs on its own thread.
        Thread {
            // The first resolver prefers the stream read above. The retry resolver always goes
            // through resolveStream, and download calls it only after discarding the refused
            // capture from StreamCapture.
            download(ctx, title, season, episode, StartPostReference(onEvent), fetcher,
                { captured ?: resolveStream(activity, title, season, episode) },
                { resolveStream(activity, title, season, episode) })
        }.start()
    }

    /** The same download from the page's pre-resolved stream, every fetch going through [session]. */
    fun startWithLiveSession(activity: Activity, title: Title, season: Int, episode: Int, session: LiveSession, pre: ResolvedStream, onEvent: (DownloadEvent) -> Unit) {
        val ctx = activity.applicationContext
        val id = recordId(title, season, episode)
        if (!claim(id)) return
        // One emitter serves both the Wi-Fi check and the download.
        val emit = StartWithLiveSessionPostReference(onEvent)
        if (wifiBlocked(ctx, id, emit)) return
        // live turns session failures into DownloadErrors, so a 401 or 403 from the session still
        // counts as a refusal.
        val fetcher = Fetcher({ url -> live { session.fetchBytes(url, REFERER) } }, { url, dest, onProgress ->
            // Stalled once no data has come for 30 s.
            var lastData = System.currentTimeMillis()
            // Resumes from dest's current length, like httpMp4. The trailing lambda answers true
            // once more than 30 000 ms have passed since the last progress callback.
            live {
                session.fetchMp4(url, dest, REFERER, dest.length(), { pct, got ->
                    lastData = System.currentTimeMillis(); onProgress(pct, got)
                }) { System.currentTimeMillis() - lastData > 30_000 }
            }
        })
        // The page's stream cannot be resolved afresh here: a refused one ends the download.
        Thread { download(ctx, title, season, episode, emit, fetcher, { pre.url }, { null }) }.start()
    }

    /** Hands [event] to [onEvent] on the main thread (events of [start]). */
    fun startPost(onEvent: (DownloadEvent) -> Unit, event: DownloadEvent) {
        // Posting rather than calling keeps the caller's UI code on the main thread even when the
        // event comes from the download thread.
        mainHandler.post { onEvent(event) }
    }

    /** Hands [event] to [onEvent] on the main thread (events of [startWithLiveSession]). */
    fun startWithLiveSessionPost(onEvent: (DownloadEvent) -> Unit, event: DownloadEvent) {
        // Same posting as startPost.
        mainHandler.post { onEvent(event) }
    }

    /** Records the download as failed with [reason]; a finished download is left as it is. */
    fun reportFailed(context: Context, title: Title, season: Int, episode: Int, reason: String) {
        // The existing record is the base, so its progress, size and subtitles are kept; with
        // none, a fresh resolving record is used.
        val old = DownloadsStore.get(context, recordId(title, season, episode))
        if (old?.state == "done") return
        save(context, (old ?: newRecord(title, season, episode)).copy(state = "failed", reason = reason))
    }

    /**
     * At start-up: records left "downloading" or "resolving" that this process is not downloading
     * were left by one that ended, and are marked failed. Once ([Prefs.downloadCleanup104Done]),
     * finished records whose files are gone are removed, since they can no longer be played.
     */
    fun cleanupStaleRecords(context: Context) {
        DownloadsStore.all(context)
            .filter { (it.state == "downloading" || it.state == "resolving") && !isDownloading(it.id) }
            .forEach { save(context, it.copy(state = "failed", reason = "Interrupted when the app closed. Download it again.")) }
        // Once the preference is set, the file check below is skipped on every later start-up.
        if (Prefs.downloadCleanup104Done(context)) return
        // A done record whose fileName is not a file in its folder is removed from the store
        // outright, not marked failed.
        DownloadsStore.all(context)
            .filter { it.state == "done" && !File(DownloadsStore.dirFor(context, it.id), it.fileName).isFile }
            .forEach { DownloadsStore.remove(context, it.id) }
        Prefs.setDownloadCleanup104Done(context)
    }

    // ---- The download ----------------------------------------------------------------

    private fun newRecord(title: Title, season: Int, episode: Int): DownloadRecord {
        val id = recordId(title, season, episode)
        return DownloadRecord(id, title.key, season, episode, title.title, "mp4", id, 0, System.currentTimeMillis(), "resolving", 0)
    }

    /** Store writes are serialised: each is a read-modify-write of the whole list. */
    @Synchronized
    private fun save(context: Context, record: DownloadRecord) = DownloadsStore.upsert(context, record)

    /** Off Wi-Fi with Wi-Fi only on: ends Unavailable before anything starts. */
    private fun wifiBlocked(ctx: Context, id: String, emit: (DownloadEvent) -> Unit): Boolean {
        // Nothing is blocked when the setting is off or the active network is Wi-Fi.
        if (!Prefs.wifiOnlyDownloads(ctx) || isWifi(ctx)) return false
        // Released here because callers return straight away on true without releasing.
        release(id)
        emit(DownloadEvent.Unavailable(WIFI_ONLY))
        return true
    }

    private fun finish(ctx: Context, record: DownloadRecord, emit: (DownloadEvent) -> Unit, event: DownloadEvent) {
        // Saves first and releases next, so when the event arrives the record already shows the
        // outcome and the id can be started again.
        save(ctx, record)
        release(record.id)
        emit(event)
    }

    /**
     * Runs one claimed download: [resolve] gives the stream; when the host refuses it, it is
     * dropped from [StreamCapture] and [again] gives a fresh one, tried once.
     */
    private fun download(ctx: Context, title: Title, season: Int, episode: Int, emit: (DownloadEvent) -> Unit,
                         fetcher: Fetcher, resolve: () -> String?, again: () -> String?) {
        // rec is the working copy: each step copies it with new fields and saves it, and the outer
        // catch reports from whatever state it had reached.
        var rec = newRecord(title, season, episode)
        val dir = DownloadsStore.dirFor(ctx, rec.id)
        try {
            // The first save lists the record as resolving before the possibly slow resolve.
            save(ctx, rec)
            emit(DownloadEvent.Resolving)
            // A null stream ends here through finish, which also releases the id; returning the
            // Unit call lets the elvis end the method.
            var url = resolve()
                ?: return finish(ctx, rec.copy(state = "failed", reason = NO_STREAM), emit, DownloadEvent.Unavailable(NO_STREAM))
            var retried = false
            var renditions: List<SubRendition>
            while (true) {
                // The kind comes from the path before any query, compared case-insensitively:
                // ".../video.MP4?t=1" is mp4, and anything else, such as a .m3u8, is treated as
                // HLS. It is worked out again for a retried URL.
                rec = rec.copy(kind = if (url.substringBefore('?').endsWith(".mp4", true)) "mp4" else "hls", state = "downloading", progress = 0)
                save(ctx, rec)
                // Each progress step rewrites the whole record in the store and emits an event.
                // saveMp4 throttles its own calls; saveHls calls once per segment.
                val onProgress = { pct: Int, bytes: Long ->
                    rec = rec.copy(progress = pct, sizeBytes = bytes)
                    save(ctx, rec)
                    emit(DownloadEvent.Progress(pct, bytes))
                }
                try {
                    // mkdirs on an existing folder just returns false, so a resumed download
                    // reuses its folder and any partial video.mp4 in it.
                    disk { dir.mkdirs() }
                    // HLS yields the subtitle renditions listed in a master playlist; an MP4 has
                    // none.
                    renditions = if (rec.kind == "hls") saveHls(ctx, url, dir, fetcher, onProgress)
                    else { saveMp4(url, File(dir, "video.mp4"), fetcher, onProgress); emptyList() }
                    break
                } catch (e: DownloadError) {
                    // Only a 401/403 refusal is retried, and only once. Any other DownloadError,
                    // or a second refusal, goes to the outer catch.
                    if (!e.refused || retried) throw e
                    retried = true
                    // Dropped before again() runs, since resolveStream reads StreamCapture first.
                    StreamCapture.discard(title.key, season, episode)
                    // With no fresh stream, the refusal itself is rethrown and reported.
                    url = again() ?: throw e
                }
            }
            // Subtitle failures are swallowed inside, so they never turn a finished video into a
            // failed record.
            val subs = saveSubtitles(title, season, episode, dir, fetcher, renditions)
            // The size is every file in the folder, so segments, key/init files and subtitles all
            // count, not only the bytes reported during the fetch.
            rec = rec.copy(state = "done", progress = 100, reason = "", subtitles = subs,
                sizeBytes = dir.walk().filter { it.isFile }.sumOf { it.length() }, downloadedAt = System.currentTimeMillis())
            finish(ctx, rec, emit, DownloadEvent.Done(rec))
        } catch (e: Exception) {
            // A DownloadError message is already worded for the user. Anything else, such as a
            // MalformedURLException from a bad playlist entry, is prefixed, with the class name
            // when it has no message.
            val reason = if (e is DownloadError) e.message!! else "Download failed: ${e.message ?: e.javaClass.simpleName}"
            finish(ctx, rec.copy(state = "failed", reason = reason), emit, DownloadEvent.Failed(reason))
        }
    }

    /** Reports progress at most twice a second (and on the first data), so the store is not rewritten per chunk. */
    private fun saveMp4(url: String, dest: File, fetcher: Fetcher, onProgress: (Int, Long) -> Unit) {
        // Zero makes the first callback pass the 500 ms check, so the first data is reported at
        // once.
        var last = 0L
        // A final chunk within 500 ms of the previous report is not reported; the done record sets
        // progress 100 anyway.
        fetcher.mp4(url, dest) { pct, got ->
            val now = System.currentTimeMillis()
            if (now - last >= 500) { last = now; onProgress(pct, got) }
        }
    }

    /**
     * Saves the HLS stream at [url]: from a master playlist the variant is the highest not above
     * [Prefs.downloadQuality], else the lowest. Each segment and key/init file is saved and
     * `index.m3u8` names the saved files. Progress counts segments. Returns the subtitle renditions.
     */
    private fun saveHls(ctx: Context, url: String, dir: File, fetcher: Fetcher, onProgress: (Int, Long) -> Unit): List<SubRendition> {
        var mediaUrl = url
        // The first fetch is either a master playlist or already the media playlist; the
        // STREAM-INF check tells them apart.
        var text = String(fetcher.bytes(url))
        val subs = mutableListOf<SubRendition>()
        if (text.contains("#EXT-X-STREAM-INF")) {
            val lines = text.lines().map { it.trim() }
            val variants = mutableListOf<Pair<Int, String>>()
            // A variant's URI is the next non-empty line that is not a tag, resolved against the
            // master URL so relative paths work.
            lines.forEachIndexed { i, l ->
                if (l.startsWith("#EXT-X-STREAM-INF")) {
                    // A variant without RESOLUTION gets height 0, which always passes the quality
                    // filter and ranks lowest.
                    val height = Regex("RESOLUTION=\\d+x(\\d+)").find(l)?.groupValues?.get(1)?.toInt() ?: 0
                    lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                        ?.let { variants += height to URL(URL(url), it).toString() }
                }
                val uri = attr(l, "URI")
                // Subtitle renditions are only collected from a master playlist; a stream that
                // starts at a media playlist returns none.
                if (l.startsWith("#EXT-X-MEDIA") && l.contains("TYPE=SUBTITLES") && uri != null)
                    subs += SubRendition(attr(l, "LANGUAGE") ?: "en", attr(l, "NAME") ?: "Subtitles", URL(URL(url), uri).toString())
            }
            // A preference that is not a number falls back to 720.
            val quality = Prefs.downloadQuality(ctx).toIntOrNull() ?: 720
            // With heights 480/720/1080, a preference of 720 picks 720 and a preference of 360
            // picks 480 (none fits, so the lowest). A list with no variants at all is an error.
            mediaUrl = (variants.filter { it.first <= quality }.maxByOrNull { it.first } ?: variants.minByOrNull { it.first })
                ?.second ?: throw DownloadError("The stream lists no playable variant.")
            // From here, relative URIs resolve against the variant's URL, not the master's.
            text = String(fetcher.bytes(mediaUrl))
        }
        // Every non-blank, non-tag line is a segment, so total is the segment count behind the
        // percentage.
        val total = text.lines().count { it.isNotBlank() && !it.trim().startsWith("#") }
        var segments = 0
        var files = 0
        var bytes = 0L
        // The local playlist keeps the original line order, so tags such as EXTINF stay paired
        // with their segment.
        val local = text.lines().joinToString("\n") { raw ->
            val line = raw.trim()
            val uri = attr(line, "URI")
            when {
                // Blank lines and tags without a URI are kept untrimmed.
                line.isEmpty() -> raw
                // A tag with a URI attribute, such as a key or init map, is saved as file<n>, and
                // its URI is pointed at that name.
                line.startsWith("#") && uri != null -> {
                    val name = "file${files++}." + ext(uri, "bin")
                    bytes += saveFile(dir, name, fetcher.bytes(URL(URL(mediaUrl), uri).toString()))
                    // Only the exact quoted URI is replaced, so the tag's other attributes stay as
                    // they were.
                    line.replace("URI=\"$uri\"", "URI=\"$name\"")
                }
                line.startsWith("#") -> raw
                else -> {
                    // Segments are named in playlist order, seg0.ts, seg1.ts and so on, keeping
                    // the source's extension when it looks like one.
                    val name = "seg$segments." + ext(line, "ts")
                    bytes += saveFile(dir, name, fetcher.bytes(URL(URL(mediaUrl), line).toString()))
                    segments++
                    onProgress(100 * segments / total, bytes)
                    name
                }
            }
        }
        // Written last, so index.m3u8 only appears once every file it names is on disk.
        disk { File(dir, "index.m3u8").writeText(local) }
        return subs
    }

    /**
     * Captured subtitles (English first) as `sub<i>.<ext>`, then each HLS rendition as
     * `hls<i>.vtt`, its segments joined in the order of their first cue. One that cannot be
     * fetched is left out rather than failing the finished video.
     */
    private fun saveSubtitles(title: Title, season: Int, episode: Int, dir: File, fetcher: Fetcher, renditions: List<SubRendition>): List<SubtitleFile> {
        val out = mutableListOf<SubtitleFile>()
        // The sorted position decides the numbering, so sub0 is the English file whenever one was
        // captured.
        StreamCapture.subtitles(title.key, season, episode).sortedWith(CapturedSubtitleEnglishFirstComparator())
            .forEachIndexed { i, s ->
                try {
                    // A failed file leaves a gap in the sub<n> names rather than shifting later
                    // ones.
                    val name = "sub$i." + ext(s.url, "vtt")
                    saveFile(dir, name, fetcher.bytes(s.url))
                    // The shown name is the tag's English display name, e.g. "fr" gives "French";
                    // a tag Locale can't name falls back to the tag itself.
                    out += SubtitleFile(s.lang, Locale.forLanguageTag(s.lang).getDisplayLanguage(Locale.ENGLISH).ifEmpty { s.lang }, name)
                } catch (_: Exception) { }
            }
        renditions.forEachIndexed { i, r ->
            try {
                // The rendition's own playlist lists its VTT segments, and each is fetched
                // relative to it.
                val parts = String(fetcher.bytes(r.uri)).lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                    .map { u ->
                        val body = String(fetcher.bytes(URL(URL(r.uri), u).toString())).replace("\r\n", "\n")
                        // The WEBVTT header block, everything up to the first blank line, is cut
                        // so the joined file has one header; a WEBVTT body with no blank line
                        // becomes empty.
                        Triple(u, firstCueMs(body), if (body.startsWith("WEBVTT")) body.substringAfter("\n\n", "") else body)
                    }
                    .sortedWith(HlsSubtitleBySecondComparator())
                // Reached only when every segment was fetched, since any failure above drops the
                // whole rendition; hls<i> keeps the rendition's index.
                val name = "hls$i.vtt"
                // Each trimmed body gets a newline and the joiner adds another, leaving one blank
                // line between segments' cues.
                saveFile(dir, name, ("WEBVTT\n\n" + parts.joinToString("\n") { it.third.trim() + "\n" }).toByteArray())
                out += SubtitleFile(r.lang, r.name, name)
            } catch (_: Exception) { }
        }
        return out
    }

    /** Start of the first cue in a WebVTT body, in ms; segments without one sort last. */
    private fun firstCueMs(body: String): Long {
        // Matches both "hh:mm:ss.mmm" and "mm:ss.mmm" timings; the first match in the body is
        // taken.
        val m = Regex("(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})\\s*-->").find(body) ?: return Long.MAX_VALUE
        val (h, min, s, ms) = m.destructured
        // With no hour group, h is empty and counts as 0: "01:02:03.450" gives 3 723 450 ms, and
        // "02:03.450" gives 123 450 ms.
        return (((h.toLongOrNull() ?: 0) * 60 + min.toLong()) * 60 + s.toLong()) * 1000 + ms.toLong()
    }

    /**
     * Reads a quoted attribute value, e.g. URI="key.bin" gives key.bin; an unquoted value or a
     * missing attribute gives null.
     */
    private fun attr(line: String, name: String): String? = Regex("$name=\"([^\"]*)\"").find(line)?.groupValues?.get(1)

    /** The extension of [url]'s file name, or [default] when it has none that looks like one. */
    private fun ext(url: String, default: String): String =
        url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase()
            .takeIf { it.length in 1..4 && it.all(Char::isLetterOrDigit) } ?: default

    /**
     * Returns the byte count so saveHls can add it to the running size.
     */
    private fun saveFile(dir: File, name: String, data: ByteArray): Int {
        disk { File(dir, name).writeBytes(data) }
        return data.size
    }

    // ---- Fetching ---------------------------------------------------------------------

    private inline fun <T> net(block: () -> T): T =
        try { block() } catch (_: IOException) { throw DownloadError("Network error. Check your connection and try again.") }

    /**
     * Storage IOExceptions become a user-facing DownloadError. DownloadError is not an
     * IOException, so one thrown inside passes through unchanged.
     */
    private inline fun <T> disk(block: () -> T): T =
        try { block() } catch (_: IOException) { throw DownloadError("Could not save the download. Check the free storage space.") }

    /** LiveSession failures are RuntimeExceptions with readable messages; "HTTP 401/403" is a refusal. */
    private inline fun <T> live(block: () -> T): T = try { disk(block) } catch (e: RuntimeException) {
        // disk runs first, so an IOException inside reads as a storage failure. DownloadError
        // extends Exception, not RuntimeException, so it is not caught again here.
        val refused = e.message == "HTTP 401" || e.message == "HTTP 403"
        // Any other RuntimeException keeps the session's own message as the reason.
        throw DownloadError(if (refused) "The video host refused the download (${e.message})." else e.message ?: "Download failed", refused)
    }

    /** A GET with the recorded cookies and the player's Referer; a non-2xx answer (but 416 to a Range) throws. */
    private fun connect(url: String, range: String? = null): HttpURLConnection = net {
        // Opened inside net, so a connect or read failure, timeouts included, becomes the network
        // error message.
        val c = URL(url).openConnection() as HttpURLConnection
        // Allows 15 s to connect and 30 s between reads before the request fails.
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        c.setRequestProperty("Referer", REFERER)
        // Cookies are looked up per URL, so each host gets only what StreamCapture recorded for
        // it.
        StreamCapture.cookiesFor(url)?.let { c.setRequestProperty("Cookie", it) }
        if (range != null) c.setRequestProperty("Range", range)
        // Reading responseCode sends the request and waits for the answer.
        val code = c.responseCode
        // A 416 to a Range request is let through so httpMp4 can treat it as already complete;
        // without a Range, 416 is an error like any other.
        if (code !in 200..299 && !(code == 416 && range != null)) {
            c.disconnect()
            // 401 and 403 are flagged refused, which download may answer with one fresh stream.
            if (code == 401 || code == 403) throw DownloadError("The video host refused the download (HTTP $code).", refused = true)
            throw DownloadError("The video host answered HTTP $code.")
        }
        c
    }

    private fun httpBytes(url: String): ByteArray {
        val c = connect(url)
        // The connection is closed even when reading fails; the whole body is held in memory.
        try { return net { c.inputStream.use { it.readBytes() } } } finally { c.disconnect() }
    }

    /** Appends from the bytes already in [dest] with a Range request; a plain 200 starts over. */
    private fun httpMp4(url: String, dest: File, onProgress: (Int, Long) -> Unit) {
        // The bytes already on disk from an earlier attempt decide where the Range starts.
        val have = dest.length()
        // A first attempt sends no Range and gets a plain 200.
        val c = connect(url, if (have > 0) "bytes=$have-" else null)
        try {
            if (c.responseCode == 416) return   // the file already holds the whole video
            // 206 means the host honoured the Range. Any other success code restarts the file from
            // zero, since it is opened without append.
            val append = c.responseCode == 206
            var got = if (append) have else 0L
            // For a 206 the length is what remains, so the total adds what was on disk: 40 MB held
            // plus 60 MB sent gives 100 MB, and 10 MB later the progress is 50. An unknown length
            // gives -1.
            val total = if (c.contentLengthLong >= 0) got + c.contentLengthLong else -1
            disk { FileOutputStream(dest, append) }.use { out ->
                net { c.inputStream }.use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = net { input.read(buf) }
                        if (n < 0) break
                        disk { out.write(buf, 0, n) }
                        got += n
                        // A percentage of -1 means the size is unknown.
                        onProgress(if (total > 0) (100 * got / total).toInt() else -1, got)
                    }
                }
            }
        } finally { c.disconnect() }
    }
}
