package top.showbox.app.data

/**
 * Orders subtitle triples by their Long middle element, ascending.
 */
internal class HlsSubtitleBySecondComparator : Comparator<Triple<String, Long, String>> {
    override fun compare(a: Triple<String, Long, String>, b: Triple<String, Long, String>): Int =
        compareValues(a.second, b.second)
}
