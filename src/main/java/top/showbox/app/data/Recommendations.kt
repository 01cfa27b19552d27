package top.showbox.app.data

import android.content.Context

/**
 * On-device "recommended for you" built from local signals only (watch history + ratings):
 * genre-affinity scoring over the catalogue, favouring unseen, well-rated titles. Disliked
 * (thumbs-down) titles are excluded outright.
 */
object Recommendations {

    fun forProfile(context: Context, limit: Int = 12): List<Title> {
        val history = Prefs.history(context)
        val ratings = Prefs.ratings(context)
        if (history.isEmpty() && ratings.isEmpty()) {
            // With no history and no ratings there is nothing to score, so fall back to trending
            // movies, still passed through the kids filter.
            return CatalogueStore.kidsFilter(CatalogueStore.trendingMovies()).take(limit)
        }

        val watchedKeys = history.map { it.key }.toSet()
        val affinity = LinkedHashMap<Int, Double>()
        fun add(t: Title?, w: Double) {
            // Unknown keys resolve to null and add nothing. Every genre of a title gets the full
            // weight, so a two-genre title watched once adds 1.0 to each genre.
            t?.genreIds?.forEach { g -> affinity[g] = (affinity[g] ?: 0.0) + w }
        }
        // recent watch history
        history.take(20).forEach { add(CatalogueStore.title(it.key), 1.0) }
        // explicit feedback
        ratings.forEach { (key, v) ->
            when (v) {
                // Ratings of 2 count three times a single watch and 1 counts twice. Any value
                // other than 2, 1 or -1 is ignored.
                2 -> add(CatalogueStore.title(key), 3.0)
                1 -> add(CatalogueStore.title(key), 2.0)
                -1 -> add(CatalogueStore.title(key), -3.0)
            }
        }
        // Empty when no key resolves to a title that has genres.
        if (affinity.isEmpty()) return CatalogueStore.kidsFilter(CatalogueStore.trendingMovies()).take(limit)

        // Example: a title in genres with affinity 3.0 and -1.0, rated 7.5, scores 2.0 + 0.75 =
        // 2.75. Scores of zero or below are dropped, so fewer than limit titles, or none, may come
        // back.
        return CatalogueStore.kidsFilter(CatalogueStore.allTitles)
            .filter { it.key !in watchedKeys && ratings[it.key] != -1 }
            .map { t -> t to (t.genreIds.sumOf { affinity[it] ?: 0.0 } + t.rating * 0.1) }
            .filter { it.second > 0.0 }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }

    /** A single "pick for me" — random from the top recommendations (or trending). */
    fun pickRandom(context: Context): Title? {
        val recs = forProfile(context, 30)
        if (recs.isEmpty()) {
            return CatalogueStore.kidsFilter(CatalogueStore.trendingMovies()).randomOrNull()
                ?: CatalogueStore.kidsFilter(CatalogueStore.allTitles).randomOrNull()
        }
        // recs is non-empty here, so random() cannot throw.
        return recs.random()
    }
}
