package top.showbox.app.data

import android.app.Activity
import android.content.Context
import top.showbox.app.ui.LiveSession

// SKELETON (to be replaced in full)
object AppDownloadManager {
    fun recordId(title: Title, season: Int, episode: Int): String = TODO()
    fun isDownloading(id: String): Boolean = TODO()
    fun isWifi(context: Context): Boolean = TODO()
    fun resolveStream(activity: Activity, title: Title, season: Int, episode: Int): String? = TODO()
    fun start(activity: Activity, title: Title, season: Int, episode: Int, manual: Boolean, onEvent: (DownloadEvent) -> Unit): Unit = TODO()
    fun startWithLiveSession(activity: Activity, title: Title, season: Int, episode: Int, session: LiveSession, pre: ResolvedStream, onEvent: (DownloadEvent) -> Unit): Unit = TODO()
    fun reportFailed(context: Context, title: Title, season: Int, episode: Int, reason: String): Unit = TODO()
    fun cleanupStaleRecords(context: Context): Unit = TODO()
    fun startPost(onEvent: (DownloadEvent) -> Unit, event: DownloadEvent): Unit = TODO()
    fun startWithLiveSessionPost(onEvent: (DownloadEvent) -> Unit, event: DownloadEvent): Unit = TODO()
}
