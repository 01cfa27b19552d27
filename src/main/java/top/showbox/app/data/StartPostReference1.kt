package top.showbox.app.data

internal class StartPostReference1(private val onEvent: (DownloadEvent) -> Unit) : (DownloadEvent) -> Unit {
    /**
     * Forwards each DownloadEvent to AppDownloadManager.startPost along with onEvent.
     */
    override fun invoke(p1: DownloadEvent): Unit = AppDownloadManager.startPost(onEvent, p1)
}
