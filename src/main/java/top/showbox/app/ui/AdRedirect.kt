package top.showbox.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import top.showbox.app.data.Prefs

/**
 * Direct-ad redirect, rate-limited to once per 12 hours.
 *
 * The last fire time is kept in Prefs; a call inside the window is a no-op.
 */
object AdRedirect {
    /**
     * Opened with ACTION_VIEW, so the user's default browser handles it.
     */
    const val AD_URL = "https://dencheeksisfac.com?tid=PUBLISHER_TID"
    const val WINDOW_MS = 12L * 60 * 60 * 1000

    /**
     * Opens [AD_URL] in the system browser unless it was already opened
     * within the last [WINDOW_MS].
     */
    @Synchronized
    fun maybeRedirect(context: Context) {
        val nowMs = System.currentTimeMillis()
        val lastMs = Prefs.lastAdRedirectAt(context)
        // A stored 0 means never fired, so the first call proceeds. WINDOW_MS is 43,200,000 ms (12
        // × 60 × 60 × 1000).
        if (lastMs != 0L && nowMs - lastMs < WINDOW_MS) return

        // Claim the 12 h slot before scheduling the launch.
        Prefs.setLastAdRedirectAt(context, nowMs)

        // Launch on the main thread, and only if something can handle the VIEW intent.
        val main = Handler(Looper.getMainLooper())
        main.post {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(AD_URL))
                // The slot stays claimed even if nothing resolves or the launch throws, so there
                // is no retry until the window passes.
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                }
            } catch (_: Exception) {
                // no browser installed / malformed URL — silent, no retry.
            }
        }
    }
}
