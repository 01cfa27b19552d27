package top.showbox.app.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock

/**
 * "No stale catalogue" scheduler.
 *
 * We arm a repeating wake-up alarm via [AlarmManager.setInexactRepeating] (the system is
 * free to coalesce it with other wake-ups, so it fires around the interval boundary rather
 * than at an exact instant).
 *
 * The alarm is "dumb": when it fires it just tells [RefreshReceiver] to consider refreshing.
 * The actual TMDB fetch only happens when the cache is stale (older than [INTERVAL_MS]) AND
 * there is a usable network connection, so an offline device keeps serving its last cache.
 */
object RefreshScheduler {

    /** Rebuild the catalogue cache at most once every twelve hours. */
    const val INTERVAL_MS = 43200000L // 12 hours

    /**
     * RefreshReceiver matches on this exact string. The scheduled intent and the receiver must use
     * the same value.
     */
    const val ACTION_REFRESH = "top.showbox.app.ACTION_REFRESH_CATALOGUE"

    /** True when the active network has internet capability. */
    fun isOnline(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or no capabilities for it, counts as offline.
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            // Any failure, such as a missing permission, reads as offline, so no refresh is
            // attempted.
            false
        }
    }

    /**
     * True when the catalogue is old enough to warrant a fresh TMDB build. A TMDB-backed
     * cache with no recorded timestamp is treated as needing a refresh.
     */
    fun isStale(context: Context): Boolean {
        // Without a TMDB cache the result is always stale, whatever timestamp is stored.
        if (!CatalogueStore.hasTmdbCache(context)) return true
        val last = Prefs.lastRefreshAt(context)
        if (last <= 0L) return true
        // Example: a refresh 13 hours ago gives 46,800,000 ≥ 43,200,000, so the cache is stale. If
        // the wall clock moves back, the difference shrinks and staleness is delayed.
        return System.currentTimeMillis() - last >= INTERVAL_MS
    }

    /**
     * If the cache is stale and we have a connection, rebuild it from TMDB and optionally apply
     * the result to the in-memory store. It checks staleness first (cheap) and only then opens
     * a connection. Runs on a plain background thread.
     *
     * @param applyInMemory if true, the freshly-built catalogue replaces what the app is showing.
     * @param onRefreshed invoked (off the main thread) when the cache was rebuilt; the caller is
     *   responsible for switching back to the main thread if it touches UI.
     */
    fun refreshIfStale(context: Context, applyInMemory: Boolean, onRefreshed: (() -> Unit)? = null) {
        // Both checks run on the caller's thread. The network lookup is skipped when the cache is
        // fresh.
        if (!isStale(context)) return
        if (!isOnline(context)) return
        val app = context.applicationContext
        Thread {
            // onRefreshed fires only on success, on this background thread.
            if (refreshNowSync(app, applyInMemory)) onRefreshed?.invoke()
        }.start()
    }

    /**
     * Blocking entry point: builds the catalogue from TMDB and returns whether it succeeded
     * (never throws). On success the "last refreshed" time is stamped.
     */
    fun refreshNowSync(context: Context, applyInMemory: Boolean): Boolean {
        return try {
            val ok = CatalogueStore.refreshFromTmdb(context, Prefs.tmdbKey(context), applyInMemory)
            // The time is stamped only on success, so a failed build stays stale and is retried on
            // the next call or alarm.
            if (ok) Prefs.setLastRefreshAt(context, System.currentTimeMillis())
            ok
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Arms the repeating alarm. [RefreshReceiver] calls it again on BOOT_COMPLETED
     * (repeating alarms don't survive a reboot). The intent targets our own receiver
     * via [ACTION_REFRESH].
     */
    fun schedulePeriodic(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, RefreshReceiver::class.java).setAction(ACTION_REFRESH)
            // The same request code and intent yield the same PendingIntent, so calling this again
            // replaces the existing alarm rather than adding a second one.
            val pi = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // elapsedRealtime + inexact repeat lets the OS batch it. First fire after one
            // full interval from now.
            am.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MS,
                INTERVAL_MS,
                pi,
            )
        } catch (_: Exception) {
            // Scheduling is best-effort; never crash over a missed alarm.
        }
    }
}
