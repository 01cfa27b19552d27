/*
 * Outcomes a download can report: resolving, progress in percent and bytes, done with its record,
 * or failed or unavailable with a reason.
 */
package top.showbox.app.data

sealed class DownloadEvent {
    object Resolving : DownloadEvent()
    data class Progress(val percent: Int, val bytesSoFar: Long) : DownloadEvent()
    data class Done(val record: DownloadRecord) : DownloadEvent()
    data class Failed(val reason: String) : DownloadEvent()
    data class Unavailable(val reason: String) : DownloadEvent()
}
