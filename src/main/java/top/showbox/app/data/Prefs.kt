/*
 * Keeps the app's saved settings and user data in one private SharedPreferences file, with short
 * getter and setter pairs that each open the file through prefs(). Profiles are stored as a JSON
 * array. The active profile's id picks per-profile copies of watchlist, continue-watching,
 * history, ratings and watched episodes, because scopedKey adds that id to the base key.
 * ensureDefaultProfile should run before profile-scoped data is used: it creates the first profile
 * and moves the older unscoped data under it. Each list or map is kept as a JSON string that
 * readers parse whole and writers rewrite whole, and every write ends in apply().
 */
package top.showbox.app.data

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

object Prefs {
    private const val NAME = "showbox"
    private const val KEY_PROFILES = "profiles_v1"
    private const val KEY_ACTIVE_PROFILE = "active_profile"
    private const val KEY_LAST_PROFILE = "last_profile"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_SUBTITLE_ENABLED = "subtitle_enabled"
    private const val KEY_SUBTITLE_LANG = "subtitle_lang"
    private const val KEY_SUBTITLE_SIZE = "subtitle_size"
    private const val KEY_PLAYBACK_SPEED = "playback_speed"
    private const val KEY_AUTOPLAY_NEXT = "autoplay_next"
    private const val KEY_AUDIO_LANG = "audio_lang"
    private const val KEY_LAST_SLEEP = "last_sleep_minutes"
    private const val KEY_VIDEO_QUALITY = "video_quality"
    private const val KEY_DOWNLOAD_QUALITY = "download_quality"
    private const val KEY_WIFI_ONLY = "wifi_only_downloads"
    private const val KEY_NOTIFICATIONS = "notifications_enabled"
    private const val KEY_SEEN_CATALOGUE = "seen_catalogue_keys"
    private const val KEY_LAST_REFRESH = "tmdb_last_refresh"
    private const val KEY_AD_REDIRECT_LAST = "ad_redirect_last"
    private const val KEY_HISTORY = "watch_history"
    private const val KEY_WATCHLIST = "watchlist"
    private const val KEY_CONTINUE = "continue_watching"
    private const val KEY_RATINGS = "ratings"
    private const val KEY_WATCHED_EPS = "watched_episodes"
    private const val KEY_REMINDERS = "reminders"
    private const val KEY_SMART_DOWNLOADS = "smart_downloads"
    private const val KEY_DOWNLOADS_FOR_YOU = "downloads_for_you"
    private const val KEY_DOWNLOAD_CLEANUP_104 = "download_cleanup_104_done"
    private const val KEY_SUBTITLE_DEFAULT_RESET_107 = "subtitle_default_reset_107_done"
    private const val KEY_NOTIF_PERM_ASKED = "notif_perm_asked"
    /**
     * Upper bound on stored history entries; addHistory keeps only the newest this many after
     * inserting the new one.
     */
    private const val MAX_HISTORY = 100

    /**
     * ARGB colours for profiles, written as 0xFF… literals and narrowed with toInt() so full-alpha
     * values fit a signed Int. The first entry is the fallback when a stored profile has no
     * colour.
     */
    val PROFILE_COLORS = listOf(
        0xFFE50914.toInt(), 0xFF7C4DFF.toInt(), 0xFF00AEEF.toInt(),
        0xFF2ECC71.toInt(), 0xFFF59E0B.toInt(), 0xFFEC407A.toInt(),
        0xFF00BCD4.toInt(), 0xFFFF9800.toInt()
    )

    /**
     * Every accessor reopens the same named file in private mode. Android caches the
     * SharedPreferences instance per name, so repeated calls return the same object.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    // --- TMDB key obfuscation (not plain-text in source / binary strings) -----
    private val KEY_PERM = intArrayOf(21, 12, 14, 22, 11, 6, 3, 20, 30, 5, 25, 13, 8, 18, 2, 26, 31, 1, 27, 15, 29, 28, 24, 17, 7, 16, 4, 23, 0, 9, 19, 10)
    private val KEY_MASKED = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    private const val KEY_MASK_BASE = 94
    private const val KEY_MASK_STEP = 7

    /**
     * Built once, on first access. For each index i, the stored code is XORed with the low byte of
     * KEY_MASK_BASE + i * KEY_MASK_STEP and written to position KEY_PERM[i]. KEY_PERM must
     * therefore hold each index from 0 until KEY_MASKED.size exactly once, otherwise a slot keeps
     * the zero char or the write goes out of bounds.
     */
    private val decodedKey: String by lazy {
        CharArray(KEY_MASKED.size).also { chars ->
            KEY_MASKED.forEachIndexed { i, code -> chars[KEY_PERM[i]] = (code xor ((KEY_MASK_BASE + i * KEY_MASK_STEP) and 0xFF)).toChar() }
        }.concatToString()
    }

    /**
     * Returns the lazily built string; hasTmdbKey only tests that it is non-empty.
     */
    fun tmdbKey(context: Context): String = decodedKey
    fun hasTmdbKey(context: Context): Boolean = tmdbKey(context).isNotEmpty()

    /**
     * Parses the stored array in stored order. A missing key reads as "[]" and gives an empty
     * list. On a parse error the catch keeps the entries read before it. Missing fields fall back
     * to an empty id, "Profile", the first palette colour and non-kids.
     */
    fun profiles(context: Context): List<Profile> {
        val raw = prefs(context).getString(KEY_PROFILES, "[]") ?: "[]"
        val list = mutableListOf<Profile>()
        try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                list.add(Profile(o.optString("id"), o.optString("name", "Profile"),
                    o.optInt("color", PROFILE_COLORS[0]), o.optBoolean("kids", false)))
            }
        } catch (e: Exception) { }
        return list
    }

    /**
     * Replaces the whole array; the field names must match the ones profiles() reads.
     */
    private fun saveProfiles(context: Context, list: List<Profile>) {
        val array = JSONArray()
        list.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("color", it.color).put("kids", it.isKids)) }
        prefs(context).edit().putString(KEY_PROFILES, array.toString()).apply()
    }

    /**
     * Runs only when no profile exists. The legacy values are read before the new profile is made
     * active, while scopedKey still gives the bare key. Only watchlist, continue-watching and
     * history are moved.
     */
    fun ensureDefaultProfile(context: Context) {
        if (profiles(context).isEmpty()) {
            val legacyWatch = prefs(context).getStringSet(KEY_WATCHLIST, null)
            val legacyCont = prefs(context).getString(KEY_CONTINUE, null)
            val legacyHist = prefs(context).getString(KEY_HISTORY, null)
            val main = Profile("main", "Main", PROFILE_COLORS[0], false)
            saveProfiles(context, listOf(main))
            setActiveProfile(context, main.id)
            // move legacy global data into the first profile
            val e = prefs(context).edit()
            // scopedKey already sees the new id here, because apply() updates the in-memory map at
            // once. A legacy "watchlist" set is copied to "watchlist_main", and the unscoped keys
            // are removed in the same edit.
            legacyWatch?.let { e.putStringSet(scopedKey(context, KEY_WATCHLIST), it) }
            legacyCont?.let { e.putString(scopedKey(context, KEY_CONTINUE), it) }
            legacyHist?.let { e.putString(scopedKey(context, KEY_HISTORY), it) }
            e.remove(KEY_WATCHLIST).remove(KEY_CONTINUE).remove(KEY_HISTORY).apply()
        }
    }

    /**
     * A blank or whitespace-only name becomes "Kids" or "Profile" depending on isKids. The id is
     * "p" followed by the current millisecond time. The profile is appended but not made active.
     */
    fun addProfile(context: Context, name: String, color: Int, isKids: Boolean): Profile {
        val p = Profile("p" + System.currentTimeMillis(), name.trim().ifEmpty { if (isKids) "Kids" else "Profile" }, color, isKids)
        saveProfiles(context, profiles(context) + p)
        return p
    }

    /**
     * Refuses when the list holds one profile or none, so this method never empties it. The
     * per-profile keys are built as base_id directly, because scopedKey uses the active id, not
     * the deleted one. An unknown id rewrites the list unchanged and still returns true.
     */
    fun deleteProfile(context: Context, id: String): Boolean {
        val all = profiles(context)
        if (all.size <= 1) return false
        val remaining = all.filterNot { it.id == id }
        saveProfiles(context, remaining)
        val e = prefs(context).edit()
        for (base in listOf(KEY_WATCHLIST, KEY_CONTINUE, KEY_HISTORY, KEY_RATINGS, KEY_WATCHED_EPS)) {
            e.remove("${base}_$id")
        }
        e.apply()
        // If the deleted profile was active, the first remaining one takes over.
        if (activeProfileId(context) == id) setActiveProfile(context, remaining.first().id)
        return true
    }

    fun activeProfileId(context: Context): String? = prefs(context).getString(KEY_ACTIVE_PROFILE, null)
    /**
     * Falls back to the first profile when the stored id is missing or matches nothing. Returns
     * null only when there are no profiles.
     */
    fun activeProfile(context: Context): Profile? {
        val all = profiles(context)
        return all.find { it.id == activeProfileId(context) } ?: all.firstOrNull()
    }
    /**
     * Writes the active and last-profile keys in one edit.
     */
    fun setActiveProfile(context: Context, id: String) {
        prefs(context).edit().putString(KEY_ACTIVE_PROFILE, id).putString(KEY_LAST_PROFILE, id).apply()
    }
    fun lastProfileId(context: Context): String? = prefs(context).getString(KEY_LAST_PROFILE, null)
    /**
     * Both of these treat a missing profile as non-kids and "Guest".
     */
    fun isKidsMode(context: Context): Boolean = activeProfile(context)?.isKids == true
    fun activeProfileName(context: Context): String = activeProfile(context)?.name ?: "Guest"

    /** Per-profile storage key: base key suffixed with active profile id. */
    private fun scopedKey(context: Context, base: String): String {
        // With no stored active id, the bare base key is used. That is the layout
        // ensureDefaultProfile moves data out of.
        val id = activeProfileId(context)
        return if (id.isNullOrEmpty()) base else "${base}_$id"
    }

    // --- PIN lock -------------------------------------------------------
    fun hasPin(context: Context): Boolean {
        // A stored empty string counts as no PIN.
        val h = prefs(context).getString(KEY_PIN_HASH, null)
        return !h.isNullOrEmpty()
    }
    /**
     * Only the hash is stored, never the PIN itself.
     */
    fun setPin(context: Context, pin: String) {
        prefs(context).edit().putString(KEY_PIN_HASH, pinHash(pin)).apply()
    }
    /**
     * Returns false when no PIN was ever set; otherwise it compares hex hashes as strings.
     */
    fun checkPin(context: Context, pin: String): Boolean {
        val stored = prefs(context).getString(KEY_PIN_HASH, null) ?: return false
        return stored == pinHash(pin)
    }
    /**
     * SHA-256 of a fixed prefix plus the trimmed PIN, so " 1234 " and "1234" give the same hash.
     * toByteArray uses UTF-8, and "%02x" formats each Byte as its unsigned value, which yields 64
     * lowercase hex characters.
     */
    private fun pinHash(pin: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(("showbox-pin:" + pin.trim()).toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // --- subtitles / playback --------------------------------------------
    /** Whether subtitles are enabled; defaults to OFF. */
    fun subtitlesEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_SUBTITLE_ENABLED, false)

    fun setSubtitlesEnabled(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_SUBTITLE_ENABLED, on).apply()

    /** One-time reset of the subtitle setting to OFF. */
    fun resetSubtitlesDefault107(context: Context) {
        // The done flag is written in the same edit as the reset. Later calls return early, so a
        // choice the user makes afterwards is kept.
        if (prefs(context).getBoolean(KEY_SUBTITLE_DEFAULT_RESET_107, false)) return
        prefs(context).edit()
            .putBoolean(KEY_SUBTITLE_ENABLED, false)
            .putBoolean(KEY_SUBTITLE_DEFAULT_RESET_107, true)
            .apply()
    }

    fun subtitleLang(context: Context): String =
        prefs(context).getString(KEY_SUBTITLE_LANG, "en") ?: "en"

    /**
     * The language is stored trimmed; subtitleLang reads "en" when nothing is stored.
     */
    fun setSubtitleLang(context: Context, lang: String) =
        prefs(context).edit().putString(KEY_SUBTITLE_LANG, lang.trim()).apply()

    /** small | medium | large */
    fun subtitleSize(context: Context): String =
        prefs(context).getString(KEY_SUBTITLE_SIZE, "medium") ?: "medium"

    /**
     * Any string is accepted. subtitleSizeSp maps anything but "small" (14sp) or "large" (24sp) to
     * 18sp, so "huge" reads as medium.
     */
    fun setSubtitleSize(context: Context, size: String) =
        prefs(context).edit().putString(KEY_SUBTITLE_SIZE, size).apply()

    /** sp size for the subtitle overlay. */
    fun subtitleSizeSp(context: Context): Float = when (subtitleSize(context)) {
        "small" -> 14f
        "large" -> 24f
        else -> 18f
    }

    /**
     * Reads 1.0 when unset; the setter stores any float without a range check.
     */
    fun playbackSpeed(context: Context): Float =
        prefs(context).getFloat(KEY_PLAYBACK_SPEED, 1.0f)

    fun setPlaybackSpeed(context: Context, speed: Float) =
        prefs(context).edit().putFloat(KEY_PLAYBACK_SPEED, speed).apply()

    /**
     * Reads "auto" when unset.
     */
    fun videoQuality(context: Context): String =
        prefs(context).getString(KEY_VIDEO_QUALITY, "auto") ?: "auto"

    fun setVideoQuality(context: Context, quality: String) =
        prefs(context).edit().putString(KEY_VIDEO_QUALITY, quality).apply()

    /** Auto-advance to the next episode when one finishes. Defaults ON. */
    fun autoplayNext(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTOPLAY_NEXT, true)

    fun setAutoplayNext(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_AUTOPLAY_NEXT, on).apply()

    /** Preferred audio language. */
    fun audioLang(context: Context): String =
        prefs(context).getString(KEY_AUDIO_LANG, "en") ?: "en"

    fun setAudioLang(context: Context, lang: String) =
        prefs(context).edit().putString(KEY_AUDIO_LANG, lang.trim()).apply()

    /** Last sleep-timer preset in minutes; defaults to 30. */
    fun lastSleepMinutes(context: Context): Int =
        prefs(context).getInt(KEY_LAST_SLEEP, 30)

    fun setLastSleepMinutes(context: Context, minutes: Int) =
        prefs(context).edit().putInt(KEY_LAST_SLEEP, minutes).apply()

    // --- downloads & notifications ---------------------------------------
    fun downloadQuality(context: Context): String =
        prefs(context).getString(KEY_DOWNLOAD_QUALITY, "720") ?: "720"

    /**
     * downloadQuality reads "720" when nothing is stored.
     */
    fun setDownloadQuality(context: Context, quality: String) =
        prefs(context).edit().putString(KEY_DOWNLOAD_QUALITY, quality).apply()

    /**
     * Wi-Fi-only downloads are off unless set.
     */
    fun wifiOnlyDownloads(context: Context): Boolean =
        prefs(context).getBoolean(KEY_WIFI_ONLY, false)

    fun setWifiOnlyDownloads(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_WIFI_ONLY, on).apply()

    /** Smart Downloads toggle. Defaults OFF. */
    fun smartDownloads(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SMART_DOWNLOADS, false)

    fun setSmartDownloads(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_SMART_DOWNLOADS, on).apply()

    /** Downloads for You toggle. Defaults OFF. */
    fun downloadsForYou(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DOWNLOADS_FOR_YOU, false)

    fun setDownloadsForYou(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_DOWNLOADS_FOR_YOU, on).apply()

    /** Whether the one-time downloads cleanup has already run. */
    fun downloadCleanup104Done(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DOWNLOAD_CLEANUP_104, false)

    /**
     * Only ever sets true, and nothing in this object clears it, so the check above gates a single
     * run.
     */
    fun setDownloadCleanup104Done(context: Context) =
        prefs(context).edit().putBoolean(KEY_DOWNLOAD_CLEANUP_104, true).apply()

    /** Notifications toggle. Defaults ON. */
    fun notificationsEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NOTIFICATIONS, true)

    fun setNotificationsEnabled(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_NOTIFICATIONS, on).apply()

    /** Whether we've already asked for the notification permission. */
    fun notifPermAsked(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NOTIF_PERM_ASKED, false)

    /**
     * Same one-way flag as the cleanup marker: set once, never reset here.
     */
    fun setNotifPermAsked(context: Context) =
        prefs(context).edit().putBoolean(KEY_NOTIF_PERM_ASKED, true).apply()

    // --- seen catalogue ---------------------------------------------------
    fun seenCatalogueKeys(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_SEEN_CATALOGUE, emptySet()) ?: emptySet()

    /**
     * Stores the set as given, shared by all profiles.
     */
    fun setSeenCatalogueKeys(context: Context, keys: Set<String>) =
        prefs(context).edit().putStringSet(KEY_SEEN_CATALOGUE, keys).apply()

    /** Time of the last TMDB refresh. */
    fun lastRefreshAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_REFRESH, 0L)

    /**
     * lastRefreshAt reads 0 when never set.
     */
    fun setLastRefreshAt(context: Context, at: Long) =
        prefs(context).edit().putLong(KEY_LAST_REFRESH, at).apply()

    /** Time of the last ad redirect. */
    fun lastAdRedirectAt(context: Context): Long =
        prefs(context).getLong(KEY_AD_REDIRECT_LAST, 0L)

    /**
     * lastAdRedirectAt likewise reads 0 until a time is stored.
     */
    fun setLastAdRedirectAt(context: Context, at: Long) =
        prefs(context).edit().putLong(KEY_AD_REDIRECT_LAST, at).apply()

    // --- watchlist -------------------------------------------------------
    fun watchlist(context: Context): Set<String> =
        prefs(context).getStringSet(scopedKey(context, KEY_WATCHLIST), emptySet()) ?: emptySet()

    fun isInWatchlist(context: Context, key: String) = watchlist(context).contains(key)

    /**
     * Copies the stored set before changing it, because a Set returned by getStringSet must not be
     * modified in place. Returns true when the key was added and false when it was removed.
     */
    fun toggleWatchlist(context: Context, key: String): Boolean {
        val set = watchlist(context).toMutableSet()
        val added = if (set.contains(key)) { set.remove(key); false } else { set.add(key); true }
        prefs(context).edit().putStringSet(scopedKey(context, KEY_WATCHLIST), set).apply()
        return added
    }

    // --- continue watching ------------------------------------------------
    fun continueWatching(context: Context): List<ContinueEntry> {
        // Missing season or episode read as 1, a missing ts as 0 and a missing progress as -1. The
        // result is sorted newest ts first.
        val raw = prefs(context).getString(scopedKey(context, KEY_CONTINUE), "[]") ?: "[]"
        val list = mutableListOf<ContinueEntry>()
        try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                list.add(ContinueEntry(o.optString("key"), o.optInt("season", 1), o.optInt("episode", 1),
                    o.optLong("ts", 0L), o.optDouble("progress", -1.0).toFloat()))
            }
        } catch (e: Exception) { }
        return list.sortedByDescending { it.updatedAt }
    }

    /**
     * Keeps one entry per key: any old entry for the key is dropped, the new one goes first and
     * the list is cut to 20. Saving a 21st distinct key drops the last one in the list. The next
     * read re-sorts by ts.
     */
    fun saveContinueWatching(context: Context, entry: ContinueEntry) {
        val list = continueWatching(context).filterNot { it.key == entry.key }.toMutableList()
        list.add(0, entry)
        val trimmed = list.take(20)
        val array = JSONArray()
        trimmed.forEach { array.put(JSONObject().put("key", it.key).put("season", it.season)
            .put("episode", it.episode).put("ts", it.updatedAt).put("progress", it.progress)) }
        prefs(context).edit().putString(scopedKey(context, KEY_CONTINUE), array.toString()).apply()
    }

    /**
     * Rewrites the remaining entries with the same field names saveContinueWatching uses; an
     * absent key leaves the content as it was.
     */
    fun removeContinueWatching(context: Context, key: String) {
        val list = continueWatching(context).filterNot { it.key == key }
        val array = JSONArray()
        list.forEach { array.put(JSONObject().put("key", it.key).put("season", it.season)
            .put("episode", it.episode).put("ts", it.updatedAt).put("progress", it.progress)) }
        prefs(context).edit().putString(scopedKey(context, KEY_CONTINUE), array.toString()).apply()
    }

    // --- watch history -----------------------------------------------------
    fun history(context: Context): List<HistoryEntry> {
        // Same field defaults as continueWatching, sorted newest watchedAt first.
        val raw = prefs(context).getString(scopedKey(context, KEY_HISTORY), "[]") ?: "[]"
        val list = mutableListOf<HistoryEntry>()
        try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                list.add(HistoryEntry(o.optString("key"), o.optInt("season", 1), o.optInt("episode", 1),
                    o.optLong("ts", 0L), o.optDouble("progress", -1.0).toFloat()))
            }
        } catch (e: Exception) { }
        return list.sortedByDescending { it.watchedAt }
    }

    fun addHistory(context: Context, entry: HistoryEntry) {
        val list = history(context).toMutableList()
        // collapse rapid duplicates (same episode within 60s) instead of stacking them
        val dup = list.find { it.key == entry.key && it.season == entry.season && it.episode == entry.episode &&
                entry.watchedAt - it.watchedAt < 60_000 }
        // An entry at 50 000 ms and an incoming one at 100 000 ms differ by 50 000, so they
        // collapse. The difference has no lower bound, so a stored entry newer than the incoming
        // one matches too. The match moves to the front with the new time. Its progress is
        // replaced only when the incoming progress is 0 or more, so -1 never erases it.
        if (dup != null) {
            list.remove(dup)
            list.add(0, dup.copy(watchedAt = entry.watchedAt, progress = if (entry.progress >= 0) entry.progress else dup.progress))
        } else {
            list.add(0, entry)
        }
        // Cut after inserting, so with 100 stored entries the new one pushes out the last.
        val trimmed = list.take(MAX_HISTORY)
        val array = JSONArray()
        trimmed.forEach { array.put(JSONObject().put("key", it.key).put("season", it.season)
            .put("episode", it.episode).put("ts", it.watchedAt).put("progress", it.progress)) }
        prefs(context).edit().putString(scopedKey(context, KEY_HISTORY), array.toString()).apply()
    }

    /**
     * Matches key and exact timestamp, so only that viewing is removed; all entries sharing both
     * values go.
     */
    fun removeHistory(context: Context, key: String, watchedAt: Long) {
        val list = history(context).filterNot { it.key == key && it.watchedAt == watchedAt }
        val array = JSONArray()
        list.forEach { array.put(JSONObject().put("key", it.key).put("season", it.season)
            .put("episode", it.episode).put("ts", it.watchedAt).put("progress", it.progress)) }
        prefs(context).edit().putString(scopedKey(context, KEY_HISTORY), array.toString()).apply()
    }

    /**
     * Clears only the active profile's history.
     */
    fun clearHistory(context: Context) {
        prefs(context).edit().putString(scopedKey(context, KEY_HISTORY), "[]").apply()
    }

    // --- ratings ----------------------------------------------------------
    fun rating(context: Context, key: String): Int {
        // Returns 0 for unrated keys and for missing or invalid stored JSON; 0 is also the value
        // setRating treats as "remove".
        val raw = prefs(context).getString(scopedKey(context, KEY_RATINGS), "{}") ?: "{}"
        return try { JSONObject(raw).optInt(key, 0) } catch (e: Exception) { 0 }
    }

    /**
     * An unreadable stored object is replaced by an empty one, so that write drops all earlier
     * ratings. A rating of 0 deletes the key rather than storing 0.
     */
    fun setRating(context: Context, key: String, rating: Int) {
        val raw = prefs(context).getString(scopedKey(context, KEY_RATINGS), "{}") ?: "{}"
        val map = try {
            JSONObject(raw)
        } catch (e: Exception) { JSONObject() }
        if (rating == 0) map.remove(key) else map.put(key, rating)
        prefs(context).edit().putString(scopedKey(context, KEY_RATINGS), map.toString()).apply()
    }

    /**
     * Values that optInt cannot turn into a number read as 0.
     */
    fun ratings(context: Context): Map<String, Int> {
        val raw = prefs(context).getString(scopedKey(context, KEY_RATINGS), "{}") ?: "{}"
        val out = mutableMapOf<String, Int>()
        try {
            val map = JSONObject(raw)
            val keys = map.keys()
            while (keys.hasNext()) { val k = keys.next(); out[k] = map.optInt(k, 0) }
        } catch (e: Exception) { }
        return out
    }

    // --- watched episodes -------------------------------------------------
    fun markEpisodeWatched(context: Context, key: String, season: Int, episode: Int) {
        // Episodes are encoded as "s<season>e<episode>", so season 2 episode 5 gives "s2e5". The
        // whole map is rewritten on each call, and adding a code already present changes nothing.
        val map = watchedEpisodesMap(context).toMutableMap()
        val current = map[key].orEmpty().toMutableSet()
        current.add("s${season}e${episode}")
        map[key] = current
        saveWatchedEpisodesMap(context, map)
    }

    /**
     * Returns false when the key has no set.
     */
    fun isEpisodeWatched(context: Context, key: String, season: Int, episode: Int): Boolean {
        val map = watchedEpisodesMap(context)
        return map[key]?.contains("s${season}e${episode}") == true
    }

    fun watchedEpisodes(context: Context, key: String): Set<String> =
        watchedEpisodesMap(context)[key].orEmpty()

    /**
     * Keys whose value is not a JSON array are skipped; a parse error keeps the entries read
     * before it.
     */
    private fun watchedEpisodesMap(context: Context): Map<String, Set<String>> {
        val raw = prefs(context).getString(scopedKey(context, KEY_WATCHED_EPS), "{}") ?: "{}"
        val out = mutableMapOf<String, Set<String>>()
        try {
            val obj = JSONObject(raw)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val arr = obj.optJSONArray(k) ?: continue
                val set = mutableSetOf<String>()
                for (i in 0 until arr.length()) set.add(arr.getString(i))
                out[k] = set
            }
        } catch (e: Exception) { }
        return out
    }

    /**
     * Serialises each set as a JSON array under its key, replacing the whole stored object for the
     * active profile.
     */
    private fun saveWatchedEpisodesMap(context: Context, map: Map<String, Set<String>>) {
        val obj = JSONObject()
        for ((k, v) in map) {
            val arr = JSONArray()
            v.forEach { arr.put(it) }
            obj.put(k, arr)
        }
        prefs(context).edit().putString(scopedKey(context, KEY_WATCHED_EPS), obj.toString()).apply()
    }

    // --- release reminders (upcoming) ------------------------------------
    fun reminders(context: Context): List<Reminder> {
        // Reminders are shared by all profiles. A missing type reads as "movie" and a missing id
        // as 0.
        val raw = prefs(context).getString(KEY_REMINDERS, "[]") ?: "[]"
        val list = mutableListOf<Reminder>()
        try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                list.add(Reminder(o.optString("type", "movie"), o.optInt("id"), o.optString("title"), o.optString("date")))
            }
        } catch (e: Exception) { }
        return list
    }

    /**
     * Removes any reminder with the same type and id, then appends, so each pair appears once and
     * the updated one moves to the end.
     */
    fun setReminder(context: Context, reminder: Reminder) {
        val list = reminders(context).filterNot { it.type == reminder.type && it.id == reminder.id }.toMutableList()
        list.add(reminder)
        saveReminders(context, list)
    }

    fun removeReminder(context: Context, type: String, id: Int) {
        val list = reminders(context).filterNot { it.type == type && it.id == id }
        saveReminders(context, list)
    }

    fun hasReminder(context: Context, type: String, id: Int) =
        reminders(context).any { it.type == type && it.id == id }

    /**
     * The release date is written under "date", the field reminders() reads back.
     */
    private fun saveReminders(context: Context, list: List<Reminder>) {
        val array = JSONArray()
        list.forEach { array.put(JSONObject().put("type", it.type).put("id", it.id)
            .put("title", it.title).put("date", it.releaseDate)) }
        prefs(context).edit().putString(KEY_REMINDERS, array.toString()).apply()
    }
}
