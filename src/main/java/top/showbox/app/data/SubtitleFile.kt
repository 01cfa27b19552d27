package top.showbox.app.data

// Subtitle model: language, display name and file.

data class SubtitleFile(
    val lang: String,          // language code
    val name: String,          // display name
    val file: String
)
