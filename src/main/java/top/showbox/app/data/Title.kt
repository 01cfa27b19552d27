package top.showbox.app.data

// Title model: a movie or series with its artwork and metadata.

data class Title(
    val key: String,
    val type: String,         // "movie" | "tv"
    val id: Int,
    val title: String,
    val year: Int,
    val rating: Double,
    val poster: String,       // poster URL
    val backdrop: String?,    // may be null
    val section: String,      // section id this title belongs to
    val language: String = "en",
    val genreIds: List<Int> = emptyList(),
    val adult: Boolean = false,
    val releaseDate: String = "",
) {
    /**
     * This is an exact, case-sensitive match. Any type other than "movie" or "tv" makes both
     * isMovie and isTv false.
     */
    val isMovie get() = type == "movie"
    val isTv get() = type == "tv"

    // A larger poster: swaps the w342 size segment of the URL for w780.
    val posterLarge: String get() = poster.replace("/w342/", "/w780/")

    // Header image: the backdrop, falling back to the large poster when this title has none.
    val headerImage: String get() = backdrop ?: posterLarge
}
