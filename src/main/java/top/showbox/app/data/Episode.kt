/*
 * Describes one episode by season and number; still may be null.
 */
package top.showbox.app.data

data class Episode(
    val season: Int,
    val number: Int,
    val name: String,
    val overview: String,
    val still: String?,
)
