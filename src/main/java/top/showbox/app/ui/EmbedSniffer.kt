/*
 * Gets a stream URL for an embed page by opening a web session, reading its captured URL and
 * closing it. A failed attempt is retried once with a fresh session. Neither attempt runs once the
 * activity is finishing or destroyed.
 */
package top.showbox.app.ui

import android.app.Activity

/** Single-shot stream URL capture from an embed page via [WebSession]. */
object EmbedSniffer {

    /**
     * Captures a stream URL for the embed page, or null if capture fails.
     * Tries once more with a fresh session if the first attempt fails and the activity is still alive.
     */
    fun capture(activity: Activity, embedUrl: String, titleKey: String, season: Int, episode: Int): String? {
        val first = captureOnce(activity, embedUrl, titleKey, season, episode)
        if (first != null) return first
        if (activity.isFinishing || activity.isDestroyed) return null
        return captureOnce(activity, embedUrl, titleKey, season, episode)
    }

    private fun captureOnce(activity: Activity, embedUrl: String, titleKey: String, season: Int, episode: Int): String? {
        if (activity.isFinishing || activity.isDestroyed) return null
        val session = WebSession.open(activity, embedUrl, titleKey, season, episode) ?: return null
        // The URL is read before close; a session that failed to open returns null without
        // anything to close.
        val url = session.streamUrl
        session.close()
        return url
    }
}
