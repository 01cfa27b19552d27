package top.showbox.app.data

/**
 * Wraps a download-event callback so that every call forwards the event, with that callback, to
 * startWithLiveSessionPost.
 */
internal class StartWithLiveSessionPostReference(private val onEvent: (DownloadEvent) -> Unit) : (DownloadEvent) -> Unit {
    override fun invoke(event: DownloadEvent): Unit = AppDownloadManager.startWithLiveSessionPost(onEvent, event)
}
