/*
 * Wraps an event callback so each DownloadEvent reaches it through AppDownloadManager.startPost,
 * on the main thread.
 */
package top.showbox.app.data

internal class StartPostReference(private val onEvent: (DownloadEvent) -> Unit) : (DownloadEvent) -> Unit {
    /**
     * Forwards each DownloadEvent to AppDownloadManager.startPost along with onEvent.
     */
    override fun invoke(event: DownloadEvent): Unit = AppDownloadManager.startPost(onEvent, event)
}
