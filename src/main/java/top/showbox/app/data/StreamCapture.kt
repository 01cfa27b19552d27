package top.showbox.app.data

import java.net.URL

/**
 * Records captured stream URLs per title, keyed by key + season + episode.
 * Entries expire after [MAX_AGE_MS]; at most 50 are kept, oldest dropped first.
 */
object StreamCapture {

    /**
     * 30 minutes: 30 × 60 × 1000 = 1,800,000 ms. Shared by cookie, stream and subtitle expiry.
     */
    private const val MAX_AGE_MS = 30 * 60 * 1000L
    private data class Entry(val url: String, val at: Long)

    private val map = LinkedHashMap<String, Entry>()

    // Cookie headers captured per host, with the time they were recorded.
    private val cookieMap = LinkedHashMap<String, Pair<String, Long>>()

    @Synchronized
    fun recordCookies(url: String, cookieHeader: String?) {
        if (cookieHeader.isNullOrBlank()) return
        val host = hostOf(url) ?: return
        cookieMap[host] = cookieHeader to System.currentTimeMillis()
        /**
         * Setting a host that is already present keeps its place in a LinkedHashMap, so eviction
         * goes by first insertion, not by latest update.
         */
        while (cookieMap.size > 50) cookieMap.remove(cookieMap.entries.first().key)
    }

    @Synchronized
    fun cookiesFor(url: String): String? {
        val host = hostOf(url) ?: return null
        val e = cookieMap[host] ?: return null
        // Expired entries are removed only when read, so stale hosts still count toward the 50
        // until then.
        if (System.currentTimeMillis() - e.second > MAX_AGE_MS) { cookieMap.remove(host); return null }
        return e.first
    }

    /**
     * Malformed URLs give null, so nothing is recorded or returned for them. The lowercase host
     * makes lookups ignore case.
     */
    private fun hostOf(url: String): String? = try { URL(url).host.lowercase() } catch (_: Exception) { null }

    @Synchronized
    fun record(key: String, season: Int, episode: Int, url: String) {
        if (url.isBlank()) return
        // Re-recording an episode refreshes its time but not its eviction position.
        map["$key|$season|$episode"] = Entry(url, System.currentTimeMillis())
        while (map.size > 50) {
            val k = map.entries.first().key
            map.remove(k)
        }
    }

    @Synchronized
    fun get(key: String, season: Int, episode: Int): String? {
        val k = "$key|$season|$episode"
        val e = map[k] ?: return null
        if (System.currentTimeMillis() - e.at > MAX_AGE_MS) { map.remove(k); return null }
        return e.url
    }

    @Synchronized
    fun discard(key: String, season: Int, episode: Int) {
        map.remove("$key|$season|$episode")
    }

    /** Matches direct stream URLs: HLS manifests, MP4 files and DASH manifests. */
    fun isStreamUrl(url: String): Boolean {
        val path = url.substringBefore("?").lowercase()
        val all = url.lowercase()
        // The whole-URL check also accepts manifests named only in the query or mid-path.
        return path.endsWith(".m3u8") || path.endsWith(".mp4") || path.endsWith(".mpd") ||
            all.contains("m3u8")
    }

    /** Tighter than [isStreamUrl]: DASH (.mpd) manifests are not accepted. */
    fun isDownloadableStreamUrl(url: String): Boolean {
        val path = url.substringBefore("?").lowercase()
        val all = url.lowercase()
        return path.endsWith(".m3u8") || path.endsWith(".mp4") || all.contains("m3u8")
    }

    // ── Subtitles (.vtt / .srt / .ass / .ssa) ───────────────────────────────
    // Captured per title the same way streams are. Several may be kept per episode
    // (one per language), at most 12.
    data class SubEntry(val url: String, val lang: String, val at: Long)

    private val subMap = LinkedHashMap<String, MutableList<SubEntry>>()

    private val LANG_TOKENS = listOf("en","es","fr","de","it","pt","nl","af","zu","xh","ja","ko","hi","zh","ru","ar","sv","da","no","fi","pl","tr")

    fun isSubtitleUrl(url: String): Boolean {
        val path = url.substringBefore("?").lowercase()
        val all = url.lowercase()
        return path.endsWith(".vtt") || path.endsWith(".srt") || path.endsWith(".ass") ||
            path.endsWith(".ssa") || all.contains("subtitle") || all.contains("caption")
    }

    // Heuristic language detection from a subtitle URL. Best-effort (defaults to English).
    fun guessSubtitleLang(url: String): String {
        val u = url.lowercase()
        for (lang in LANG_TOKENS) {
            // The token must sit between delimiters, so "/en/" matches but "english" does not. The
            // list is tried in order and the first hit wins.
            if (Regex("[?&_./\\-]" + Regex.escape(lang) + "[?&_./\\-]").containsMatchIn(u) ||
                u.contains("lang=$lang") || u.contains("language=$lang")) return lang
        }
        return "en"
    }

    @Synchronized
    fun recordSubtitle(key: String, season: Int, episode: Int, url: String) {
        if (url.isBlank()) return
        val k = "$key|$season|$episode"
        val list = subMap.getOrPut(k) { mutableListOf() }
        // A repeated URL is ignored and keeps its first capture time, so its expiry is not
        // extended.
        if (list.none { it.url == url }) list.add(SubEntry(url, guessSubtitleLang(url), System.currentTimeMillis()))
        while (list.size > 12) list.removeAt(0)
    }

    @Synchronized
    fun subtitles(key: String, season: Int, episode: Int): List<SubEntry> {
        val list = subMap["$key|$season|$episode"] ?: return emptyList()
        val now = System.currentTimeMillis()
        // Expired entries are filtered out but stay stored until the 12-entry cap pushes them out.
        return list.filter { now - it.at <= MAX_AGE_MS }
    }
}
