/*
 * Records when an episode of an item was watched, with optional progress.
 */
package top.showbox.app.data

data class HistoryEntry(
    val key: String,
    val season: Int,
    val episode: Int,
    val watchedAt: Long,
    val progress: Float = -1f,   // -1 when unknown
)
