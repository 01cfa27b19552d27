package top.showbox.app.data

import android.app.Activity
import android.net.Uri
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.images.WebImage

/**
 * Google Cast (Chromecast) send-to-TV. Every entry point is guarded so if the
 * Cast framework isn't available/initialized this degrades to a harmless
 * no-op instead of throwing.
 *
 * It resolves a stream URL through AppDownloadManager and hands it to the
 * connected Cast device.
 */
object CastHelper {

    /**
     * Whether the Cast framework can be used on this device at all. CastContext
     * throws on init if it can't be set up, so we probe safely.
     */
    fun isAvailable(context: Activity): Boolean = try {
        // Called only to see whether it throws; the instance is discarded.
        CastContext.getSharedInstance(context)
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Wire a MediaRouteButton to the cast framework. Safe no-op if unavailable.
     */
    fun setupRouteButton(activity: Activity, button: MediaRouteButton) {
        try {
            CastButtonFactory.setUpMediaRouteButton(activity, button)
        } catch (e: Exception) {
            // Cast not available; hide the button so it never shows a dead affordance.
            button.visibility = android.view.View.GONE
        }
    }

    /** True if there's an active Cast session right now. */
    fun isCasting(context: Activity): Boolean = try {
        CastContext.getSharedInstance(context).sessionManager.currentCastSession != null
    } catch (e: Exception) { false }

    /**
     * Send a direct stream URL to the connected Cast device with simple metadata.
     * Returns true if the load request was issued (not a guarantee the receiver
     * could play the stream).
     * No-op returning false if there's no active session.
     */
    fun castStream(
        activity: Activity,
        title: String,
        subtitle: String,
        posterUrl: String,
        streamUrl: String,
        isHls: Boolean,
        positionMs: Long = 0L
    ): Boolean {
        return try {
            // With no connected session, return false before any metadata is built.
            val session = CastContext.getSharedInstance(activity)
                .sessionManager.currentCastSession ?: return false
            val meta = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
                putString(MediaMetadata.KEY_TITLE, title)
                putString(MediaMetadata.KEY_SUBTITLE, subtitle)
                // An empty poster URL adds no image rather than an unparseable one.
                if (posterUrl.isNotEmpty()) addImage(WebImage(Uri.parse(posterUrl)))
            }
            val mediaInfo = MediaInfo.Builder(streamUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(if (isHls) "application/x-mpegURL" else "video/mp4")
                .setMetadata(meta)
                .build()
            val req = MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true)
            // A position of 0 or less sets no start time, so playback starts from the beginning.
            if (positionMs > 0L) req.setCurrentTime(positionMs / 1000)
            session.remoteMediaClient?.load(req.build())
            true
        } catch (e: Exception) { false }
    }

    /**
     * Resolve a stream for the given title ([AppDownloadManager.resolveStream])
     * and immediately cast it. Runs the resolve on a background thread;
     * [onResult] fires back on the main thread.
     */
    fun castTitle(
        activity: Activity,
        title: Title,
        season: Int,
        episode: Int,
        onResult: (Boolean) -> Unit
    ) {
        // resolveStream runs off the main thread. Every path below posts onResult exactly once.
        Thread {
            try {
                val stream = AppDownloadManager.resolveStream(activity, title, season, episode)
                if (stream == null) {
                    activity.runOnUiThread { onResult(false) }
                    return@Thread
                }
                // The query string is dropped and case is ignored, so ".../master.M3U8?token=x"
                // counts as HLS.
                val isHls = stream.substringBefore("?").endsWith(".m3u8", true)
                // TV gets a subtitle like "S2 · E5"; movies get their year.
                val sub = if (title.isTv) "S$season \u00b7 E$episode" else title.year.toString()
                val ok = castStream(activity, title.title, sub, title.poster, stream, isHls)
                activity.runOnUiThread { onResult(ok) }
            } catch (e: Exception) {
                // A failure anywhere in resolve or cast is reported as false.
                activity.runOnUiThread { onResult(false) }
            }
        }.start()
    }
}
