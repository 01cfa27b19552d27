package top.showbox.app.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Thin TMDB v3 client — direct API-key auth, plain query params. */
object TmdbClient {
    // The system property "showbox.tmdb.base" points runs and tests at another server.
    private val BASE get() = System.getProperty("showbox.tmdb.base") ?: "https://api.themoviedb.org/3"
    private const val TIMEOUT_MS = 15000

    private fun get(url: String): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("Accept", "application/json")
        try {
            val code = conn.responseCode
            // Every status other than 200, redirects and 204 included, throws before the body is
            // read, so callers of get never see a partial or empty response.
            if (code != 200) throw RuntimeException("TMDB HTTP $code")
            val body = conn.inputStream.bufferedReader().readText()
            return JSONObject(body)
        } finally {
            // Runs on both the success and the throw path, so each call releases its connection.
            conn.disconnect()
        }
    }

    /** (overview, genre names) for a single title. */
    fun titleDetails(apiKey: String, type: String, id: Int): Pair<String, List<String>> {
        val r = get("$BASE/$type/$id?api_key=$apiKey")
        val genres = ArrayList<String>()
        val arr = r.optJSONArray("genres")
        // A genre entry lacking "name" still adds an empty string, keeping one item per entry.
        if (arr != null) for (i in 0 until arr.length()) genres.add(arr.getJSONObject(i).optString("name"))
        return r.optString("overview") to genres
    }

    /** Weekly trending titles for a media type ("movie" / "tv"). */
    fun trending(apiKey: String, type: String): JSONObject =
        get("$BASE/trending/$type/week?api_key=$apiKey")

    /** Upcoming movies, popularity-sorted. */
    fun upcoming(apiKey: String): JSONObject =
        get("$BASE/movie/upcoming?api_key=$apiKey&sort_by=popularity.desc")

    /** Best YouTube trailer key for a title, or null. */
    fun trailerKey(apiKey: String, type: String, id: Int): String? {
        val arr = get("$BASE/$type/$id/videos?api_key=$apiKey").optJSONArray("results") ?: return null
        // official trailer wins; else first trailer; else first other YouTube video
        var trailer: String? = null
        var other: String? = null
        for (i in 0 until arr.length()) {
            val v = arr.getJSONObject(i)
            if (v.optString("site") != "YouTube") continue
            val key = v.optString("key")
            // Entries without a key are skipped so they can never be chosen.
            if (key.isEmpty()) continue
            if (v.optString("type") == "Trailer") {
                // An official YouTube trailer ends the scan at once; later entries are never
                // looked at.
                if (v.optBoolean("official", false)) return key
                if (trailer == null) trailer = key
            } else if (other == null) {
                other = key
            }
        }
        // Order of preference: first non-official trailer, then first non-trailer YouTube video,
        // else null.
        return trailer ?: other
    }

    /**
     * Discover titles by origin country, popularity-sorted, optionally
     * restricted to an original language. `vote_count.gte=20` filters out
     * obscure titles.
     */
    fun discover(apiKey: String, type: String, originCountry: String, originalLanguage: String? = null): JSONObject =
        get("$BASE/discover/$type?api_key=$apiKey&with_origin_country=$originCountry" +
            "&sort_by=popularity.desc&vote_count.gte=20" +
            (originalLanguage?.let { "&with_original_language=$it" } ?: ""))

    /** Discover titles available on a specific streaming provider in a region (watch_region + watch_providers). */
    fun discoverByProvider(apiKey: String, type: String, providerId: Int, region: String = "US"): JSONObject =
        get("$BASE/discover/$type?api_key=$apiKey&with_watch_providers=$providerId&watch_region=$region" +
            "&sort_by=popularity.desc&vote_count.gte=20")

    /** Kids discover — animation/family genres for movies, kids genre for TV, by origin country. */
    fun discoverKids(apiKey: String, type: String, originCountry: String, page: Int = 1): JSONObject {
        val genres = if (type == "movie") "16,10751" else "10762"  // movie: Animation,Family / tv: Kids
        return get("$BASE/discover/$type?api_key=$apiKey&with_genres=$genres&with_origin_country=$originCountry" +
            "&sort_by=popularity.desc&vote_count.gte=20&page=$page")
    }

    /** Anime catalog — genre 16 (Animation) + a specific original language, optionally by origin country. */
    fun discoverAnime(apiKey: String, type: String, language: String, page: Int = 1, originCountry: String? = null): JSONObject =
        get("$BASE/discover/$type?api_key=$apiKey&with_genres=16&with_original_language=$language" +
            "&sort_by=popularity.desc&vote_count.gte=20&page=$page" +
            (originCountry?.let { "&with_origin_country=$it" } ?: ""))

    /** Streaming providers (flatrate) for a title in the US region via TMDB watch/providers; empty on any error. */
    fun watchProviders(apiKey: String, type: String, id: Int): List<String> {
        return try {
            // Any failure, including a non-200 status or malformed JSON thrown by get, is caught
            // here and yields an empty list, so callers cannot tell "no providers" from an error.
            val results = get("$BASE/$type/$id/watch/providers?api_key=$apiKey").optJSONObject("results") ?: return emptyList()
            // Only the US region is read, and within it only flatrate entries; other regions and
            // offer kinds are ignored.
            val us = results.optJSONObject("US") ?: return emptyList()
            val flatrate = us.optJSONArray("flatrate") ?: return emptyList()
            val names = ArrayList<String>()
            for (i in 0 until flatrate.length()) {
                val name = flatrate.getJSONObject(i).optString("provider_name")
                if (name.isNotEmpty()) names.add(name)
            }
            names
        } catch (_: Exception) { emptyList() }
    }

    fun search(apiKey: String, type: String, query: String): JSONObject {
        // Form encoding turns spaces into "+" and escapes reserved characters, so "a&b c" becomes
        // "a%26b+c".
        val q = URLEncoder.encode(query, "UTF-8")
        return get("$BASE/search/$type?api_key=$apiKey&query=$q")
    }

    fun tvDetails(apiKey: String, tvId: Int): JSONObject =
        get("$BASE/tv/$tvId?api_key=$apiKey")

    fun seasonEpisodes(apiKey: String, tvId: Int, season: Int): List<Episode> {
        val r = get("$BASE/tv/$tvId/season/$season?api_key=$apiKey")
        val out = mutableListOf<Episode>()
        // A response without "episodes" gives an empty list; HTTP errors still propagate from get.
        val arr = r.optJSONArray("episodes") ?: return out
        for (i in 0 until arr.length()) {
            val e = arr.getJSONObject(i)
            val still = e.optString("still_path").takeIf { it.isNotEmpty() }
            out.add(
                Episode(
                    season = season,
                    number = e.optInt("episode_number"),
                    name = e.optString("name").ifEmpty { "Episode ${e.optInt("episode_number")}" },
                    overview = e.optString("overview"),
                    still = still?.let { "https://image.tmdb.org/t/p/w300$it" },
                )
            )
        }
        return out
    }

    /** Real (non-special) seasons of a TV show, in order. */
    fun tvSeasons(apiKey: String, tvId: Int): List<Season> {
        // Costs one full details request; season numbering follows the order TMDB returns.
        val details = tvDetails(apiKey, tvId)
        val out = mutableListOf<Season>()
        val arr = details.optJSONArray("seasons") ?: return out
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            val num = s.optInt("season_number")
            // Negative numbers are dropped too, and a missing season_number reads as 0 and is
            // dropped.
            if (num <= 0) continue // skip specials (season 0)
            out.add(Season(
                number = num,
                name = s.optString("name").ifEmpty { "Season $num" },
                episodeCount = s.optInt("episode_count", 0),
            ))
        }
        return out
    }
}
