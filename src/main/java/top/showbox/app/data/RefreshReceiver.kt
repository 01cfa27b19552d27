package top.showbox.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the periodic refresh broadcast (scheduled by [RefreshScheduler]) and the
 * boot-completed event. We re-arm the repeating alarm on boot and, when an alarm fires,
 * run the refresh off the main thread using [goAsync] so the system keeps the process
 * alive long enough to finish the work.
 */
class RefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            RefreshScheduler.ACTION_REFRESH -> {
                // finish() runs in finally, so the broadcast is released even when the refresh
                // throws.
                val pending = goAsync()
                Thread {
                    try {
                        // The application context outlives this receiver call, so the background
                        // thread can keep using it.
                        val app = context.applicationContext
                        // Only hit the network when the cache is still stale and we have a
                        // connection; otherwise this broadcast is a cheap no-op.
                        if (RefreshScheduler.isStale(app) && RefreshScheduler.isOnline(app)) {
                            // Only the stored cache is rebuilt here. The in-memory store is left
                            // alone.
                            RefreshScheduler.refreshNowSync(app, applyInMemory = false)
                        }
                    } finally {
                        pending.finish()
                    }
                }.start()
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                // The repeating alarm is cleared on reboot — re-arm it.
                RefreshScheduler.schedulePeriodic(context)
            }
        }
    }
}
