package top.showbox.app.data

/**
 * A continue-watching entry for one title or show.
 */
data class ContinueEntry(
    val key: String,
    val season: Int,
    val episode: Int,
    val updatedAt: Long,
    // Progress into the latest item; -1 when unknown.
    val progress: Float = -1f
)
