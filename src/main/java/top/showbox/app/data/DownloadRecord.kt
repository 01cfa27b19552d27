package top.showbox.app.data

/** One downloaded (or downloading) item kept for offline playback. */
data class DownloadRecord(
    val id: String,          // stable id, also the folder name under showbox-downloads
    val key: String,
    val season: Int,
    val episode: Int,
    val title: String,
    val kind: String,        // "mp4" | "hls"
    val dirName: String,
    val sizeBytes: Long,
    val downloadedAt: Long,
    val state: String,       // defaults to "done" when missing from storage
    val progress: Int,
    val reason: String = "",
    val subtitles: List<SubtitleFile> = emptyList(),
) {
    /** Entry file name: the HLS playlist for "hls", otherwise the MP4 file. */
    val fileName: String get() = if (kind == "hls") "index.m3u8" else "video.mp4"
}
