package top.showbox.app.data

/**
 * A subtitle rendition of an HLS stream.
 */
data class SubRendition(val lang: String, val name: String, val uri: String)
