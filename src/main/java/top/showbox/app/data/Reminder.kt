package top.showbox.app.data

/** A user "remind me" marker for a title that isn't out yet. */
data class Reminder(val type: String, val id: Int, val title: String, val releaseDate: String)
