/*
 * Holds an in-memory catalogue of titles keyed by string, plus named rows of keys, hero keys and
 * an upcoming list. The catalogue is filled first from a bundled JSON asset and then overlaid by a
 * TMDB snapshot cached in app files. load must run before the list methods return anything: it
 * parses the asset once, then loadTmdbJson adds or replaces titles and rewrites rows such as
 * trending, country, language, provider, kids and anime. refreshFromTmdb fetches that snapshot
 * over the network, writes the cache file and can apply it at once. Read methods lock on the
 * object, resolve row keys through titlesByKey and pass results through the kids-mode and
 * release-date filters.
 */
package top.showbox.app.data

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * On-device catalogue. Loads /assets/catalogue.json (titles + rows + hero), overlaid
 * by the cached TMDB snapshot when one exists.
 */
object CatalogueStore {

    /** Kids / family mode: genre-based screener so content is child-safe.
     *  Excludes horror, thriller, crime-heavy titles. */
    @Volatile
    var kidsMode: Boolean = false

    /**
     * A title passes only if it is not adult-flagged, has at least one of the three kid genre ids
     * and has none of the banned ids. For example, genres [16, 35] pass, while [16, 27] fail on
     * the exclusion check even though 16 is present.
     */
    fun isKidsSafe(t: Title): Boolean {
        // Adult-flagged (18+) titles are never kid-safe regardless of genre.
        if (t.adult) return false
        val ids = t.genreIds
        // With no genre data the title cannot be placed in a kid genre, so it is rejected.
        if (ids.isEmpty()) return false
        // Must be animation (16), family (10751) or kids (10762)
        val isKidsGenre = ids.any { it == 16 || it == 10751 || it == 10762 }
        if (!isKidsGenre) return false
        // Hard exclusions (mature themes)
        val banned = setOf(27, 53, 80, 10752, 9648, 10768) // horror, thriller, crime, war, mystery, war&politics
        return ids.none { it in banned }
    }

    /**
     * kidsMode is volatile and is read here without the lock, so a toggle takes effect on the next
     * list call. When the mode is off, the same list instance is returned unchanged.
     */
    fun kidsFilter(list: List<Title>): List<Title> =
        if (kidsMode) list.filter { isKidsSafe(it) } else list

    /** yyyy-MM-dd in the device's local timezone. */
    private fun todayString(): String {
        val c = java.util.Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1. Zero padding keeps the result a fixed-width
        // yyyy-MM-dd, so plain string comparison orders it like a date.
        // ASCII digits whatever the device's locale, as in the stored dates.
        return String.format(java.util.Locale.US, "%04d-%02d-%02d",
            c.get(java.util.Calendar.YEAR),
            c.get(java.util.Calendar.MONTH) + 1,
            c.get(java.util.Calendar.DAY_OF_MONTH))
    }

    /** A title is released if its release/air date is today or earlier. Titles with no
     *  date (catalogue entries) are treated as released. */
    fun isReleased(t: Title): Boolean = when {
        // Plain string comparison, with no parsing; for example "2024-03-05" <= "2024-11-01" holds
        // because both strings share the fixed-width form.
        t.releaseDate.isNotEmpty() -> t.releaseDate <= todayString()
        // A title with only a year counts as released for the whole of that year, so year 2025 is
        // released on the first day of 2025.
        t.year > 0 -> t.year <= java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        else -> true
    }
    /**
     * upcoming() uses this to pick not-yet-released titles out of titlesByKey.
     */
    fun isFuture(t: Title) = !isReleased(t)

    /**
     * The kids filter runs first, then unreleased titles are dropped. Every public list method
     * except allTitles, newKeysSince and upcoming goes through this.
     */
    private fun visible(list: List<Title>) =
        kidsFilter(list).filter { isReleased(it) }

    /** All released titles (no kids-mode filter). */
    val allTitles: List<Title>
        /**
         * Order follows titlesByKey's insertion order: asset titles first, then new TMDB keys.
         * Re-putting an existing key in a LinkedHashMap keeps its first position, so overlaid
         * titles stay where the asset placed them.
         */
        @Synchronized get() = titlesByKey.values.filter { isReleased(it) }.toList()

    /** The title under [key], released or not; null when the catalogue has none. */
    @Synchronized
    fun title(key: String): Title? = titlesByKey[key]

    /**
     * titlesByKey is the single store of Title objects. Rows and hero hold only keys, resolved at
     * read time, so a key with no title is dropped by mapNotNull.
     */
    private val titlesByKey = LinkedHashMap<String, Title>()
    /**
     * Maps a row name to its ordered keys. loadJson fills it from the asset, and loadTmdbJson
     * replaces a named row only when its TMDB section parsed to a non-empty list.
     */
    private val rows = LinkedHashMap<String, List<String>>()
    private val heroKeys = mutableListOf<String>()
    /**
     * Replaced wholesale by setUpcoming and merged with future catalogue titles in upcoming().
     */
    private val upcomingList = mutableListOf<Title>()
    /**
     * Set before the asset is read, so if parsing throws, later load calls still return at once
     * without retrying.
     */
    private var loaded = false

    /** Keys of the titles held in the anime rows. */
    @Synchronized
    fun animeKeys(): Set<String> {
        // The LinkedHashSet removes keys repeated across the three rows and keeps first-seen
        // order, so "anime" row keys come first.
        val out = LinkedHashSet<String>()
        listOf("anime", "anime_movies", "anime_series").forEach { rows[it]?.let(out::addAll) }
        // Any title flagged with the Anime section counts too
        titlesByKey.forEach { (k, t) -> if (t.section.contains("Anime", ignoreCase = true)) out.add(k) }
        return out
    }

    /**
     * An unknown row name yields an empty list. Keys with no stored title are skipped before the
     * kids and release filters run.
     */
    @Synchronized
    fun row(name: String): List<Title> =
        (rows[name] ?: emptyList()).mapNotNull { titlesByKey[it] }.let(::visible)

    /**
     * Hero order follows heroKeys as listed in the asset.
     */
    @Synchronized
    fun hero(): List<Title> = visible(heroKeys.mapNotNull { titlesByKey[it] })

    /**
     * allTitles has already dropped unreleased titles, so visible() adds only the kids-mode filter
     * here.
     */
    @Synchronized
    fun movies(): List<Title> = visible(allTitles.filter { it.isMovie })

    @Synchronized
    fun tvShows(): List<Title> = visible(allTitles.filter { it.isTv })

    /**
     * Order comes from animeKeys: row keys first, then section-matched titles.
     */
    @Synchronized
    fun anime(): List<Title> = visible(animeKeys().mapNotNull { titlesByKey[it] })

    @Synchronized
    fun search(query: String): List<Title> {
        // The query is trimmed and lowercased, and anything shorter than two characters returns
        // nothing; for example " a " becomes "a" and gives an empty list. Matching is a
        // case-insensitive substring check on the title only.
        val q = query.trim().lowercase()
        if (q.length < 2) return emptyList()
        return visible(allTitles.filter { t -> t.title.lowercase().contains(q) })
    }

    /**
     * Ignores kids mode. Returns released titles whose key is not in [seen], in allTitles order.
     */
    @Synchronized
    fun newKeysSince(seen: Set<String>): List<Title> =
        allTitles.filter { it.key !in seen }

    @Synchronized
    fun upcoming(): List<Title> {
        // The setUpcoming list comes first, so on a shared key distinctBy keeps that copy over the
        // titlesByKey one. Titles with no releaseDate are dropped, even those that are future by
        // year alone. Sorting is by date string ascending, and the list is capped at 20 before the
        // kids filter runs, so kids mode can return fewer than 20 even when more titles exist.
        val fromRows = titlesByKey.values.filter { isFuture(it) }
        val merged = (upcomingList + fromRows).distinctBy { it.key }
        return kidsFilter(merged
            .filter { it.releaseDate.isNotEmpty() }
            .sortedBy { it.releaseDate }
            .take(20))
    }

    /**
     * Both methods hold the lock, so upcoming() never reads a half-filled list.
     */
    @Synchronized
    fun setUpcoming(list: List<Title>) {
        upcomingList.clear()
        upcomingList.addAll(list)
    }

    /**
     * Walks the rows in a fixed priority order and collects up to 12 released movies, ending with
     * every visible movie as a fallback. For example, if trending yields 8 movies and
     * latest_movies yields 10, the result is those 8 plus the first 4 qualifying from
     * latest_movies.
     */
    @Synchronized
    fun trendingMovies(): List<Title> {
        val seen = LinkedHashSet<String>()
        val out = mutableListOf<Title>()
        fun add(keys: List<String>) {
            // A later row adds nothing once 12 are in.
            if (out.size >= 12) return
            for (k in keys) {
                val t = titlesByKey[k] ?: continue
                if (!t.isMovie) continue
                // seen.add returns false for a key already taken or already rejected in an earlier
                // row. A rejection is final because the checks below would reject that key again.
                if (!seen.add(k)) continue
                if (!isReleased(t)) continue
                if (kidsMode && !isKidsSafe(t)) continue
                out.add(t)
                // The break only ends the current row; the next add() call then returns at once.
                if (out.size >= 12) break
            }
        }
        add(rows["trending"] ?: emptyList())
        add(rows["latest_movies"] ?: emptyList())
        add(rows["usa"] ?: emptyList())
        add(rows["uk"] ?: emptyList())
        add(rows["canada"] ?: emptyList())
        add(rows["australia"] ?: emptyList())
        add(rows["south_africa"] ?: emptyList())
        add(rows["tier_one"] ?: emptyList())
        // movies() is already kids-filtered and released; the checks in add() repeat harmlessly.
        add(movies().map { it.key })
        return out
    }

    /**
     * Same scheme as trendingMovies, but for TV: three rows, then every visible show, capped at
     * 12.
     */
    @Synchronized
    fun trendingTv(): List<Title> {
        val seen = LinkedHashSet<String>()
        val out = mutableListOf<Title>()
        fun add(keys: List<String>) {
            // A later row adds nothing once 12 are in.
            if (out.size >= 12) return
            for (k in keys) {
                val t = titlesByKey[k] ?: continue
                if (!t.isTv) continue
                if (!seen.add(k)) continue
                if (!isReleased(t)) continue
                if (kidsMode && !isKidsSafe(t)) continue
                out.add(t)
                if (out.size >= 12) break
            }
        }
        add(rows["trending_tv"] ?: emptyList())
        add(rows["popular_series"] ?: emptyList())
        add(rows["latest_tv"] ?: emptyList())
        add(tvShows().map { it.key })
        return out
    }

    /**
     * Runs only once per process; later calls do nothing, whatever context they pass. The asset is
     * parsed first, then the cached TMDB snapshot, if present, is laid over it.
     */
    @Synchronized
    fun load(context: Context) {
        if (loaded) return
        loaded = true
        val text = context.assets.open("catalogue.json").reader().use { it.readText() }
        loadJson(text)

        // Overlay TMDB cache for richer content
        val tmdbFile = File(context.filesDir, TMDB_CACHE_FILE)
        if (tmdbFile.exists()) {
            // A broken cache is ignored and the asset data stays in use. Any changes loadTmdbJson
            // made before it threw remain in place.
            try { loadTmdbJson(tmdbFile.readText()) } catch (_: Exception) {}
        }
    }

    /**
     * Checks only that the file exists, not its content or age, and takes no lock.
     */
    fun hasTmdbCache(context: Context): Boolean =
        File(context.filesDir, TMDB_CACHE_FILE).exists()

    /**
     * "titles" is required, since getJSONObject throws without it; "rows" and "hero" are optional.
     * Missing fields fall back to defaults: year 0, rating 0.0, an empty backdrop becomes null.
     */
    @Synchronized
    private fun loadJson(json: String) {
        val root = JSONObject(json)
        val titles = root.getJSONObject("titles")
        for (key in titles.keys()) {
            val t = titles.getJSONObject(key)
            val genreArr = t.optJSONArray("genre_ids")
            val gids = mutableListOf<Int>()
            // optInt returns 0 for a non-numeric entry, which is then kept as genre 0.
            if (genreArr != null) for (i in 0 until genreArr.length()) gids.add(genreArr.optInt(i))

            titlesByKey[key] = Title(
                key,
                t.optString("type"),
                t.optInt("id"),
                t.optString("title"),
                t.optInt("year", 0),
                t.optDouble("rating", 0.0),
                t.optString("poster"),
                t.optString("backdrop").takeIf { it.isNotEmpty() },
                t.optString("section"),
                t.optString("language", "en").ifEmpty { "en" },
                gids,
                t.optBoolean("adult", false),
                t.optString("release_date", ""),
            )
            // Streaming-service tags from the catalogue.
            t.optJSONArray("providers")?.let { pa ->
                val set = providerOf.getOrPut(key) { mutableSetOf() }
                for (i in 0 until pa.length()) {
                    val name = pa.optString(i)
                    if (name.isNotEmpty()) set.add(name)
                }
            }
        }

        root.optJSONObject("rows")?.let { rowsObj ->
            for (k in rowsObj.keys()) {
                val arr = rowsObj.getJSONArray(k)
                rows[k] = buildList { for (i in 0 until arr.length()) add(arr.getString(i)) }
            }
        }
        // Keys are appended in asset order; load's once-only guard keeps this from running twice.
        root.optJSONArray("hero")?.let { arr ->
            for (i in 0 until arr.length()) heroKeys.add(arr.getString(i))
        }
    }

    /**
     * Fetch current titles straight from TMDB and cache locally. No catalogue
     * bundle needed.
     * @return true if fresh data was cached
     */
    fun refreshFromTmdb(context: Context, apiKey: String, applyInMemory: Boolean = true): Boolean {
        // The two trending calls are required: if either throws, the method returns false before
        // anything is written. Every other section sits in its own try, so a failed request only
        // leaves its key out of the snapshot. Network work runs outside the lock; only
        // loadTmdbJson takes it.
        return try {
            val movies = TmdbClient.trending(apiKey, "movie")
            val tv = TmdbClient.trending(apiKey, "tv")
            // The JSON keys written here must match the ones loadTmdbJson reads; for example
            // "za_movies" becomes the south_africa row there.
            val out = JSONObject().put("movies", movies).put("tv", tv)

            // TMDB discover-by-country: region -> json key
            for ((cc, jsonKey) in mapOf(
                "US" to "usa_movies",
                "GB" to "uk_movies",
                "CA" to "canada_movies",
                "AU" to "australia_movies",
                "NZ" to "newzealand_movies",
                "IE" to "ireland_movies",
                "ZA" to "za_movies",
            )) {
                try { out.put(jsonKey, TmdbClient.discover(apiKey, "movie", cc)) } catch (_: Exception) {}
            }

            // Language discovery pages: region -> (original language, json key)
            for ((cc, info) in mapOf(
                "FR" to ("fr" to "fr_movies"),
                "DE" to ("de" to "de_movies"),
                "ES" to ("es" to "es_movies"),
                "IT" to ("it" to "it_movies"),
                "PT" to ("pt" to "pt_movies"),
                "NL" to ("nl" to "nl_movies"),
            )) {
                val (lang, jsonKey) = info
                try { out.put(jsonKey, TmdbClient.discover(apiKey, "movie", cc, lang)) } catch (_: Exception) {}
            }

            // Streaming-service rows (movie + TV).
            for ((providerId, rowKey, _) in OTT_PROVIDERS) {
                // Keys are formed as rowKey plus a suffix, for example "ott_netflix_movies" and
                // "ott_netflix_tv".
                try { out.put("${rowKey}_movies", TmdbClient.discoverByProvider(apiKey, "movie", providerId)) } catch (_: Exception) {}
                try { out.put("${rowKey}_tv", TmdbClient.discoverByProvider(apiKey, "tv", providerId)) } catch (_: Exception) {}
            }

            // Kids: movies (US ×3 pages, else ×1) + TV (US ×5 pages, else ×1) per region
            val kidsRegions = listOf("US", "GB", "CA", "AU", "NZ", "IE", "ZA")
            for (cc in kidsRegions) {
                // The US gets three movie pages and other regions one each, so 3 + 6 = 9
                // kids-movie requests; TV is 5 + 6 = 11.
                val moviePages = if (cc == "US") 1..3 else 1..1
                for (p in moviePages) {
                    try {
                        // Region codes are lowercased into keys such as "kids_movies_us_p2", which
                        // is the form loadTmdbJson rebuilds from its lowercase region list.
                        out.put("kids_movies_${cc.lowercase()}_p$p", TmdbClient.discoverKids(apiKey, "movie", cc, p))
                    } catch (_: Exception) {}
                }
                val tvPages = if (cc == "US") 1..5 else 1..1
                for (p in tvPages) {
                    try {
                        out.put("kids_tv_${cc.lowercase()}_p$p", TmdbClient.discoverKids(apiKey, "tv", cc, p))
                    } catch (_: Exception) {}
                }
            }

            // Anime — Japanese (5 pages) + Korean (2 pages), movies + series.
            for (p in 1..5) {
                // Movie calls pass a region ("JP" or "KR"), while series calls do not. In total, 5
                // + 2 pages for each type gives 14 anime requests.
                try { out.put("anime_movies_ja_p$p", TmdbClient.discoverAnime(apiKey, "movie", "ja", p, "JP")) } catch (_: Exception) {}
                try { out.put("anime_series_ja_p$p", TmdbClient.discoverAnime(apiKey, "tv", "ja", p)) } catch (_: Exception) {}
            }
            for (p in 1..2) {
                try { out.put("anime_movies_ko_p$p", TmdbClient.discoverAnime(apiKey, "movie", "ko", p, "KR")) } catch (_: Exception) {}
                try { out.put("anime_series_ko_p$p", TmdbClient.discoverAnime(apiKey, "tv", "ko", p)) } catch (_: Exception) {}
            }

            // The whole file is overwritten; load reads it back on the next process start.
            File(context.filesDir, TMDB_CACHE_FILE).writeText(out.toString())
            if (applyInMemory) {
                // Apply immediately so title lookups show up fresh
                loadTmdbJson(out.toString())
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    private fun loadTmdbJson(json: String) {
        // Titles are stored by key "type:id", so a later section overwrites an earlier copy, and
        // the section label of the last section to include a title wins. Each row below is
        // replaced only when its section parsed to a non-empty list; missing keys leave the asset
        // rows untouched.
        val root = JSONObject(json)
        val movies = parseTmdbResults(root.optJSONObject("movies"), "movie")
        val tv = parseTmdbResults(root.optJSONObject("tv"), "tv")

        val allTrending = (movies + tv)
        for (t in allTrending) titlesByKey[t.key] = t

        // Overwrite the trending row with fresh content
        if (movies.isNotEmpty()) {
            // Movies come first, then TV, taking the first 12, so 20 trending movies leave no room
            // for TV. The row is replaced only when movies is non-empty, even if tv has results.
            rows["trending"] = (movies + tv).map { it.key }.take(12)
        }

        // Discover-by-country results
        val discoverParsed = mutableMapOf<String, List<Title>>()
        for ((jsonKey, info) in mapOf(
            "usa_movies" to ("usa" to "TMDB USA"),
            "uk_movies" to ("uk" to "TMDB UK"),
            "canada_movies" to ("canada" to "TMDB Canada"),
            "australia_movies" to ("australia" to "TMDB Australia"),
            "newzealand_movies" to ("newzealand" to "TMDB New Zealand"),
            "ireland_movies" to ("ireland" to "TMDB Ireland"),
            "za_movies" to ("south_africa" to "TMDB South Africa"),
        )) {
            val (row, label) = info
            val list = parseTmdbResults(root.optJSONObject(jsonKey), "movie", section = label)
            if (list.isNotEmpty()) {
                discoverParsed[row] = list
                // The row is capped at 12, but all parsed titles are stored, so titles past the
                // twelfth can still be reached through allTitles and search.
                rows[row] = list.map { it.key }.take(12)
                for (t in list) titlesByKey[t.key] = t
            }
        }

        for ((langKey, info) in mapOf(
            "fr_movies" to ("french" to "TMDB French"),
            "de_movies" to ("german" to "TMDB German"),
            "es_movies" to ("spanish" to "TMDB Spanish"),
            "it_movies" to ("italian" to "TMDB Italian"),
            "pt_movies" to ("portuguese" to "TMDB Portuguese"),
            "nl_movies" to ("dutch" to "TMDB Dutch"),
        )) {
            val (row, label) = info
            val list = parseTmdbResults(root.optJSONObject(langKey), "movie", section = label)
            if (list.isNotEmpty()) {
                rows[row] = list.map { it.key }.take(12)
                for (t in list) titlesByKey[t.key] = t
            }
        }

        // Streaming-service rows, keyed by the provider's row key.
        for ((_, rowKey, label) in OTT_PROVIDERS) {
            val movieList = parseTmdbResults(root.optJSONObject("${rowKey}_movies"), "movie", section = label)
            val tvList = parseTmdbResults(root.optJSONObject("${rowKey}_tv"), "tv", section = label)
            val combined = (movieList + tvList).distinctBy { it.key }
            if (combined.isNotEmpty()) {
                // Movie and TV keys differ by prefix, so distinctBy only removes repeats within a
                // type. Labels accumulate in providerOf, and sets are never cleared.
                rows[rowKey] = combined.map { it.key }.take(20)
                for (t in combined) {
                    titlesByKey[t.key] = t
                    providerOf.getOrPut(t.key) { mutableSetOf() }.add(label)
                }
            }
        }

        // Kids movies: US×3 + others×1 pages, deduped (up to 100)
        val kidsRegions = listOf("us", "gb", "ca", "au", "nz", "ie", "za")
        val kidsMovieList = mutableListOf<Title>()
        for (cc in kidsRegions) {
            // Uses the same page layout as refreshFromTmdb, which lowercases the region codes when
            // writing keys.
            val pages = if (cc == "us") 1..3 else 1..1
            for (p in pages) {
                kidsMovieList.addAll(parseTmdbResults(root.optJSONObject("kids_movies_${cc}_p${p}"), "movie", "Kids"))
            }
        }
        // distinctBy keeps the first occurrence, so US pages win over other regions and the row
        // stays in page order.
        val kidsMoviesDeduped = kidsMovieList.distinctBy { it.key }
        if (kidsMoviesDeduped.isNotEmpty()) {
            rows["kids_movies"] = kidsMoviesDeduped.map { it.key }.take(100)
            for (t in kidsMoviesDeduped) titlesByKey[t.key] = t
        }

        // Kids TV: US×5 + others×1 pages, deduped (up to 100)
        val kidsTvList = mutableListOf<Title>()
        for (cc in kidsRegions) {
            val pages = if (cc == "us") 1..5 else 1..1
            for (p in pages) {
                kidsTvList.addAll(parseTmdbResults(root.optJSONObject("kids_tv_${cc}_p${p}"), "tv", "Kids"))
            }
        }
        val kidsTvDeduped = kidsTvList.distinctBy { it.key }
        if (kidsTvDeduped.isNotEmpty()) {
            rows["kids_tv"] = kidsTvDeduped.map { it.key }.take(100)
            for (t in kidsTvDeduped) titlesByKey[t.key] = t
        }

        // Anime — overwrite catalogue rows with the TMDB pages (trimmed to 120).
        val animeMovieList = mutableListOf<Title>()
        for (p in 1..5) animeMovieList.addAll(parseTmdbResults(root.optJSONObject("anime_movies_ja_p$p"), "movie", "Anime"))
        for (p in 1..2) animeMovieList.addAll(parseTmdbResults(root.optJSONObject("anime_movies_ko_p$p"), "movie", "Anime"))
        val animeMoviesDeduped = animeMovieList.distinctBy { it.key }
        if (animeMoviesDeduped.isNotEmpty()) {
            // Overwrites any asset row of the same name; animeKeys reads this row.
            rows["anime_movies"] = animeMoviesDeduped.map { it.key }.take(120)
            for (t in animeMoviesDeduped) titlesByKey[t.key] = t
        }

        val animeSeriesList = mutableListOf<Title>()
        for (p in 1..5) animeSeriesList.addAll(parseTmdbResults(root.optJSONObject("anime_series_ja_p$p"), "tv", "Anime"))
        for (p in 1..2) animeSeriesList.addAll(parseTmdbResults(root.optJSONObject("anime_series_ko_p$p"), "tv", "Anime"))
        val animeSeriesDeduped = animeSeriesList.distinctBy { it.key }
        if (animeSeriesDeduped.isNotEmpty()) {
            rows["anime_series"] = animeSeriesDeduped.map { it.key }.take(120)
            for (t in animeSeriesDeduped) titlesByKey[t.key] = t
        }

        // Combined anime row (movies first, then series), trimmed to 120.
        val animeCombined = (animeMoviesDeduped + animeSeriesDeduped).distinctBy { it.key }
        if (animeCombined.isNotEmpty()) {
            rows["anime"] = animeCombined.map { it.key }.take(120)
        }

        // Takes up to 3 titles from each of four countries, in this order, for at most 12 keys. A
        // title listed in two countries appears twice here; trendingMovies skips the repeat
        // through its seen set.
        val tier1Movies = (discoverParsed["canada"] ?: emptyList()).take(3) +
            (discoverParsed["australia"] ?: emptyList()).take(3) +
            (discoverParsed["newzealand"] ?: emptyList()).take(3) +
            (discoverParsed["ireland"] ?: emptyList()).take(3)
        if (tier1Movies.isNotEmpty()) {
            rows["tier_one"] = tier1Movies.map { it.key }
        }
    }

    /**
     * Language codes are compared case-insensitively; results respect kids mode.
     */
    @Synchronized
    fun titlesByLanguage(lang: String): List<Title> =
        visible(allTitles.filter { it.language.equals(lang, ignoreCase = true) })

    // Pure static mapping; no need for synchronized since it doesn't touch shared state
    fun languageName(code: String): String = when (code.lowercase()) {
        "en" -> "English"; "fr" -> "French"; "de" -> "German"; "es" -> "Spanish"
        "it" -> "Italian"; "pt" -> "Portuguese"; "nl" -> "Dutch"; "da" -> "Danish"
        "sv" -> "Swedish"; "no" -> "Norwegian"; "ja" -> "Japanese"; "ko" -> "Korean"
        "zh" -> "Chinese"; "hi" -> "Hindi"; "ar" -> "Arabic"; "ru" -> "Russian"
        "pl" -> "Polish"; "tr" -> "Turkish"; "fi" -> "Finnish"
        "af" -> "Afrikaans"; "xh" -> "Xhosa"; "zu" -> "Zulu"
        else -> code.uppercase()
    }

    /**
     * Empty and English codes are excluded. The list is sorted by code, not display name, and only
     * visible titles count.
     */
    @Synchronized
    fun languagesPresent(): List<Pair<String, String>> =
        visible(allTitles)
            .map { it.language.lowercase() }
            .filter { it.isNotEmpty() && it != "en" }
            .distinct()
            .sorted()
            .map { it to languageName(it) }

    /**
     * Fetch upcoming movie releases from TMDB, with a 24 h cached copy.
     */
    fun fetchUpcoming(context: Context, apiKey: String, onLoaded: (() -> Unit)? = null) {
        // The cache wraps the raw TMDB response with its fetch time. A readable copy younger than
        // 24 hours is used without any network call; a missing, stale or unreadable copy falls
        // through to a fetch. This method takes no lock and does its network work on the calling
        // thread.
        val cacheFile = File(context.filesDir, "upcoming.json")
        if (cacheFile.exists()) {
            try {
                val wrapper = JSONObject(cacheFile.readText())
                // A missing fetchedAt reads as 0, which makes the age huge, so the copy counts as
                // stale.
                val age = System.currentTimeMillis() - wrapper.optLong("fetchedAt", 0L)
                if (age < 86_400_000L) {
                    // The cached list is not filtered or trimmed here; upcoming() drops dateless
                    // entries, sorts and takes 20 when it is read.
                    setUpcoming(parseTmdbResults(wrapper.optJSONObject("data"), "movie", "Coming Soon"))
                    // A cache hit calls onLoaded too, so the screen shows the cached list.
                    onLoaded?.invoke()
                    return
                }
            } catch (_: Exception) {}
        }
        try {
            val json = TmdbClient.upcoming(apiKey)
            val list = parseTmdbResults(json, "movie", "Coming Soon")
                .filter { it.releaseDate.isNotEmpty() }
                .sortedBy { it.releaseDate }
                .take(20)
            // An empty result leaves the current list and cache untouched, and onLoaded is not
            // called.
            if (list.isEmpty()) return
            setUpcoming(list)
            try {
                // The raw response is cached, not the trimmed list. A failed write is ignored: the
                // list is still applied and onLoaded still runs.
                cacheFile.writeText(
                    JSONObject()
                        .put("fetchedAt", System.currentTimeMillis())
                        .put("data", json)
                        .toString()
                )
            } catch (_: Exception) {}
            onLoaded?.invoke()
        } catch (_: Exception) {}
    }

    /**
     * A public wrapper whose default section is "TMDB", unlike the private default "TMDB
     * Trending".
     */
    fun parseResults(obj: JSONObject?, type: String, section: String = "TMDB"): List<Title> = parseTmdbResults(obj, type, section)

    /**
     * Builds keys such as "movie:603". Movies read title and release_date, while TV reads name and
     * first_air_date. A missing id becomes 0, so id-less items of one type share a key. A missing
     * poster becomes "", whereas a missing backdrop becomes null.
     */
    private fun parseTmdbResults(obj: JSONObject?, type: String, section: String = "TMDB Trending"): List<Title> {
        val out = mutableListOf<Title>()
        if (obj == null) return out
        val results = obj.optJSONArray("results") ?: return out
        for (i in 0 until results.length()) {
            val item = results.getJSONObject(i)
            val id = item.optInt("id")
            val title = item.optString(if (type == "movie") "title" else "name")
            val date = item.optString(if (type == "movie") "release_date" else "first_air_date")
            // The year comes from the first four characters, for example "2023-07-21" gives 2023;
            // an empty date gives 0.
            val year = date.take(4).toIntOrNull() ?: 0
            val poster = item.optString("poster_path").takeIf { it.isNotEmpty() }
            val backdrop = item.optString("backdrop_path").takeIf { it.isNotEmpty() }
            val gids = item.optJSONArray("genre_ids")?.let { arr ->
                buildList { for (k in 0 until arr.length()) add(arr.optInt(k)) }
            } ?: emptyList()
            out.add(
                Title(
                    "$type:$id",
                    type,
                    id,
                    title,
                    year,
                    item.optDouble("vote_average", 0.0),
                    poster?.let { "https://image.tmdb.org/t/p/w342$it" } ?: "",
                    backdrop?.let { "https://image.tmdb.org/t/p/w780$it" },
                    section,
                    item.optString("original_language", "en").ifEmpty { "en" },
                    gids,
                    item.optBoolean("adult", false),
                    date,
                )
            )
        }
        return out
    }

    /**
     * Written by refreshFromTmdb, read by load and checked by hasTmdbCache.
     */
    private const val TMDB_CACHE_FILE = "catalogue-tmdb.json"

    // Streaming-service rows: (TMDB provider_id, catalogue row key, display label)
    val OTT_PROVIDERS: List<Triple<Int, String, String>> = listOf(
        Triple(8, "ott_netflix", "Netflix"),
        Triple(337, "ott_disney", "Disney+"),
        Triple(9, "ott_prime", "Prime Video"),
        Triple(1899, "ott_max", "Max"),
        Triple(350, "ott_apple", "Apple TV+"),
        Triple(15, "ott_hulu", "Hulu"),
        Triple(2303, "ott_paramount", "Paramount+"),
        Triple(386, "ott_peacock", "Peacock"),
        Triple(73, "ott_tubi", "Tubi"),
    )
    /**
     * Holds provider labels per title key, from both the asset's "providers" arrays and the TMDB
     * provider rows.
     */
    private val providerOf = HashMap<String, MutableSet<String>>()

    /**
     * Returns a sorted copy of the key's labels, or an empty list for an unknown key.
     */
    @Synchronized
    fun providersFor(key: String): List<String> =
        providerOf[key]?.sorted() ?: emptyList()
}
