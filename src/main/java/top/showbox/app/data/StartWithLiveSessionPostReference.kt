package top.showbox.app.data

internal class StartWithLiveSessionPostReference(private val onEvent: (DownloadEvent) -> Unit) : (DownloadEvent) -> Unit {
    /**
     * Forwards each DownloadEvent to AppDownloadManager.startWithLiveSessionPost along with
     * onEvent.
     */
    override fun invoke(p1: DownloadEvent): Unit = AppDownloadManager.startWithLiveSessionPost(onEvent, p1)
}
