/*
 * Holds a profile's id, display name, color and kids flag.
 */
package top.showbox.app.data

data class Profile(
    val id: String,
    val name: String,
    val color: Int,
    val isKids: Boolean,
)
