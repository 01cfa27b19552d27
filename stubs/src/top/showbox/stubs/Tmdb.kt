// Stand-in for the TMDB v3 API (api.themoviedb.org/3): answers the requests TmdbClient makes
// (trending, upcoming, discover, search, details, videos, watch providers, seasons) from the
// titles in tmdb-titles.json, with real filtering, sorting and 20-per-page paging.
package top.showbox.stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** TMDB v3 stand-in over the parsed data file; [answer] maps one GET to (HTTP status, JSON body). */
class Tmdb(data: JSONObject) {
    private val genres = data.getJSONObject("genres")
    private val providers = data.getJSONObject("providers")
    private val titles = data.getJSONArray("titles").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** [path] = segments after /3/, [q] = decoded query parameters. */
    fun answer(path: List<String>, q: Map<String, String>): Pair<Int, JSONObject> {
        // Any non-empty api_key passes here, and an Authorization bearer header is not read. The
        // real API checks the key, also accepts a bearer token, and answers 401 with status_code 7
        // when neither is valid.
        if (q["api_key"].isNullOrEmpty()) return 401 to error(7, "Invalid API key: You must be granted a valid key.")
        val today = LocalDate.now().toString()
        fun of(type: String) = if (type == "movie" || type == "tv") titles.filter { it.getString("type") == type } else null
        val r = when {
            // Only the weekly window for movie or tv is served. trending/…/day and
            // trending/all/week get 404 here, while the real API answers both.
            path.size == 3 && path[0] == "trending" && path[2] == "week" ->
                of(path[1])?.let { l -> page(l.filter { it.getString("date") <= today }, q) }
            path == listOf("movie", "upcoming") -> page(of("movie")!!.filter { it.getString("date") > today }, q)
            path.size == 2 && path[0] == "discover" -> of(path[1])?.let { l -> page(l.filter { matches(it, q) }, q) }
            path.size == 2 && path[0] == "search" -> of(path[1])?.let { l ->
                val s = q["query"].orEmpty().trim().lowercase()
                page(if (s.isEmpty()) emptyList() else l.filter { s in it.getString("title").lowercase() }, q)
            }
            path.size >= 2 -> titles.find { it.getString("type") == path[0] && it.getInt("id").toString() == path[1] }
                ?.let { sub(it, path.drop(2)) }
            else -> null
        }
        return if (r == null) 404 to error(34, "The resource you requested could not be found.") else 200 to r
    }

    private fun error(code: Int, msg: String) =
        JSONObject().put("status_code", code).put("status_message", msg).put("success", false)

    private fun ints(a: JSONArray?) = List(a?.length() ?: 0) { a!!.getInt(it) }

    /** Discover filters: "a,b" = all of (TMDB's syntax). */
    private fun matches(t: JSONObject, q: Map<String, String>): Boolean {
        // Only commas are understood. The real API also takes pipes for "any of", which here make
        // a value match nothing.
        fun cond(v: String?, has: (String) -> Boolean) = v.isNullOrEmpty() || v.split(',').all { has(it.trim()) }
        val cc = t.getJSONArray("cc").toString()
        val region = q["watch_region"] ?: "US"
        return cond(q["with_origin_country"]) { "\"$it\"" in cc } &&
            cond(q["with_original_language"]) { t.getString("lang") == it } &&
            cond(q["with_genres"]) { it.toIntOrNull() in ints(t.getJSONArray("genres")) } &&
            cond(q["with_watch_providers"]) { it.toIntOrNull() in ints(t.optJSONObject("providers")?.optJSONArray(region)) } &&
            t.getInt("votes") >= (q["vote_count.gte"]?.toDoubleOrNull() ?: 0.0)
    }

    /** Sorts by popularity, most popular first (the app's only sort_by), and cuts page `page` (default 1) of 20. */
    private fun page(list: List<JSONObject>, q: Map<String, String>): JSONObject {
        val sorted = list.sortedByDescending { it.getDouble("pop") }
        val p = q["page"]?.toIntOrNull()?.coerceIn(1, 500) ?: 1
        return JSONObject().put("page", p).put("total_pages", maxOf(1, (sorted.size + 19) / 20))
            .put("total_results", sorted.size)
            .put("results", JSONArray(sorted.drop((p - 1) * 20).take(20).map { item(it) }))
    }

    /** A title in TMDB's list-result shape (movie: title/release_date, tv: name/first_air_date). */
    private fun item(t: JSONObject): JSONObject {
        val type = t.getString("type")
        val movie = type == "movie"
        val id = t.getInt("id")
        return JSONObject().put("id", id).put("media_type", type).put("adult", false)
            .put(if (movie) "title" else "name", t.getString("title"))
            .put(if (movie) "original_title" else "original_name", t.getString("title"))
            .put(if (movie) "release_date" else "first_air_date", t.getString("date"))
            .put("poster_path", "/$type$id-poster.jpg").put("backdrop_path", "/$type$id-backdrop.jpg")
            .put("vote_average", t.getDouble("vote")).put("vote_count", t.getInt("votes"))
            .put("popularity", t.getDouble("pop")).put("genre_ids", t.getJSONArray("genres"))
            .put("original_language", t.getString("lang")).put("origin_country", t.getJSONArray("cc"))
            .put("overview", t.getString("overview"))
    }

    private fun seasons(t: JSONObject) = t.optJSONArray("seasons").let { a -> List(a?.length() ?: 0) { a!!.getJSONObject(it) } }

    private fun sub(t: JSONObject, rest: List<String>): JSONObject? {
        val id = t.getInt("id")
        val tv = t.getString("type") == "tv"
        return when {
            rest.isEmpty() -> item(t).apply {
                remove("genre_ids")
                put("genres", JSONArray(ints(t.getJSONArray("genres")).map { JSONObject().put("id", it).put("name", genres.getString("$it")) }))
                // Only Planned or Released is given. Real TMDB has more statuses, and TV statuses
                // such as Returning Series or Ended.
                put("status", if (t.getString("date") > LocalDate.now().toString()) "Planned" else "Released")
                if (tv) {
                    val ss = seasons(t)
                    put("number_of_seasons", ss.count { it.getInt("n") > 0 })
                    put("seasons", JSONArray(ss.map { s ->
                        JSONObject().put("id", id * 100 + s.getInt("n")).put("season_number", s.getInt("n"))
                            .put("name", s.optString("name", "Season ${s.getInt("n")}"))
                            .put("episode_count", s.getJSONArray("eps").length())
                    }))
                }
            }
            rest == listOf("videos") -> JSONObject().put("id", id).put("results", t.optJSONArray("videos") ?: JSONArray())
            rest == listOf("watch", "providers") -> {
                val byRegion = t.optJSONObject("providers") ?: JSONObject()
                val out = JSONObject()
                for (region in byRegion.keys()) out.put(region, JSONObject()
                    .put("link", "https://www.themoviedb.org/${t.getString("type")}/$id/watch?locale=$region")
                    .put("flatrate", JSONArray(ints(byRegion.getJSONArray(region)).map {
                        JSONObject().put("provider_id", it).put("provider_name", providers.getString("$it"))
                            .put("logo_path", "/provider$it.jpg")
                    })))
                JSONObject().put("id", id).put("results", out)
            }
            tv && rest.size == 2 && rest[0] == "season" -> seasons(t).find { it.getInt("n").toString() == rest[1] }?.let { s ->
                val n = s.getInt("n")
                val eps = s.getJSONArray("eps")
                JSONObject().put("id", id * 100 + n).put("season_number", n).put("name", s.optString("name", "Season $n"))
                    .put("episodes", JSONArray(List(eps.length()) { i ->
                        JSONObject().put("episode_number", i + 1).put("season_number", n).put("name", eps.getString(i))
                            .put("overview", "${t.getString("title")}, season $n episode ${i + 1}: ${eps.getString(i)}.")
                            .put("still_path", "/tv$id-s${n}e${i + 1}.jpg")
                    }))
            }
            else -> null
        }
    }
}
