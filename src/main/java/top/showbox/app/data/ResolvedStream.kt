/*
 * Holds a stream URL together with its Source value and embedUrl.
 */
package top.showbox.app.data

data class ResolvedStream(val url: String, val source: Source, val embedUrl: String) {
    enum class Source { CAPTURED, SNIFFER, STATIC }
}
