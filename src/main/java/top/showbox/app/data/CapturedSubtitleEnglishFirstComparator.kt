package top.showbox.app.data

/**
 * Sorts subtitle entries so any with lang "en", ignoring case, come first.
 */
internal class CapturedSubtitleEnglishFirstComparator : Comparator<StreamCapture.SubEntry> {
    override fun compare(a: StreamCapture.SubEntry, b: StreamCapture.SubEntry): Int =
        compareValues(b.lang.equals("en", ignoreCase = true), a.lang.equals("en", ignoreCase = true))
}
