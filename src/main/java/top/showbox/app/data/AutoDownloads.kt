package top.showbox.app.data

import android.app.Activity
import android.content.Context
import android.os.StatFs

/**
 * Smart/automatic downloading. Gated by the user's own toggles
 * (smart_downloads / downloads_for_you), and by Wi‑Fi (when the wifi-only
 * pref is on) + online + enough free space. Never downloads anything unless
 * the user turned it on.
 *  - autoDownload next episode while they watch
 *  - delete-watched (reclaim space for shows they've finished)
 *  - downloads-for-you: fill the device with their top recommendations
 *
 * All of this reuses AppDownloadManager.start(), the same in-app download
 * path a manual tap uses.
 */
object AutoDownloads {

    /** Wi‑Fi check honoring the wifi-only toggle. */
    fun downloadAllowed(context: Context): Boolean {
        // Being offline always blocks; Wi‑Fi is only required when the wifi-only pref is on.
        if (!RefreshScheduler.isOnline(context)) return false
        return if (Prefs.wifiOnlyDownloads(context)) AppDownloadManager.isWifi(context) else true
    }

    /** Free bytes on the device (for the "enough space" guard). */
    private fun freeBytes(ctx: Context): Long = try {
        // Any failure reports 0 free bytes, so every space guard fails and nothing is queued.
        val stat = StatFs(DownloadsStore.downloadsDir(ctx).path)
        stat.availableBytes
    } catch (_: Exception) { 0L }

    // ---- Auto-download the next episode -------------------------------------------

    /**
     * Call when a TV episode starts playing. If smart downloads is on and the
     * next episode of the same show isn't already on this device, start it in the
     * background. No-op for movies or downloads-off.
     */
    fun maybeDownloadNextEpisode(
        activity: Activity, title: Title,
        season: Int, episode: Int
    ) {
        if (!title.isTv) return
        if (!Prefs.smartDownloads(activity)) return
        if (!downloadAllowed(activity)) return
        Thread {
            try {
                // Need the season's episode count to know the next episode exists.
                val seasons = TmdbClient.tvSeasons(Prefs.tmdbKey(activity), title.id)
                val epCount = seasons.firstOrNull { it.number == season }?.episodeCount ?: 0
                val nextE = episode + 1
                // epCount is 0 when the season is not found. Episode 10 of 10 stops here rather
                // than guessing episode 1 of the next season.
                if (epCount <= 0 || episode >= epCount) return@Thread   // last episode of season; don't guess s+1
                val id = AppDownloadManager.recordId(title, season, nextE)
                val existing = DownloadsStore.get(activity, id)
                // Skip if the next episode is already finished or in progress, so it is never
                // fetched twice.
                if (existing?.state == "done" || AppDownloadManager.isDownloading(id)) return@Thread
                // 500L * 1024 * 1024 = 524,288,000 bytes must stay free.
                if (freeBytes(activity) < 500L * 1024 * 1024) return@Thread   // leave ≥500MB free
                // The lookup and checks run on the worker thread; start() itself is always posted
                // to the UI thread.
                activity.runOnUiThread {
                    try {
                        AppDownloadManager.start(activity, title, season, nextE, manual = false) {}
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }.start()
    }

    // ---- Delete-watched -----------------------------------------------------------

    /**
     * If smart downloads is on, delete the download record for a finished
     * episode to reclaim space.
     */
    fun maybeDeleteWatched(context: Context, record: DownloadRecord) {
        if (!Prefs.smartDownloads(context)) return
        try { DownloadsStore.remove(context, record.id) } catch (_: Exception) {}
    }

    // ---- Downloads for you --------------------------------------------------------

    /**
     * Fill the device with top recommendations — runs in the background, off the
     * UI thread, Wi‑Fi + space guarded, reusing Recommendations and start().
     * No-ops unless toggle on + Wi‑Fi + space.
     */
    fun maybeDownloadsForYou(activity: Activity) {
        if (!Prefs.downloadsForYou(activity)) return
        if (!downloadAllowed(activity)) return
        if (freeBytes(activity) < 1024L * 1024 * 1024) return   // need ≥1GB free
        Thread {
            try {
                val picks = Recommendations.forProfile(activity, 10)
                // Only movies are queued, keyed as season 1, episode 1. Finished or in-progress
                // ones are skipped, and at most 3 of the 10 picks are queued.
                val toQueue = picks.filter { it.isMovie }
                    .filter { DownloadsStore.get(activity, AppDownloadManager.recordId(it, 1, 1))?.state != "done" }
                    .filter { !AppDownloadManager.isDownloading(AppDownloadManager.recordId(it, 1, 1)) }
                    .take(3)
                for (t in toQueue) {
                    // Space is checked again before each start, against the 500MB floor rather
                    // than the 1GB entry threshold.
                    if (freeBytes(activity) < 500L * 1024 * 1024) break
                    activity.runOnUiThread {
                        try {
                            AppDownloadManager.start(activity, t, 1, 1, manual = false) {}
                        } catch (_: Exception) {}
                    }
                    // Leaves a 1.5s gap between starts.
                    Thread.sleep(1500)
                }
            } catch (_: Exception) {}
        }.start()
    }
}
