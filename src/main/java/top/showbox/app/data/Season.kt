package top.showbox.app.data

/** TMDB tv season: number + episode count (for the season/episode picker). */
data class Season(val number: Int, val name: String, val episodeCount: Int)
