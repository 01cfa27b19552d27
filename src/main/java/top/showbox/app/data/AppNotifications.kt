/*
 * Posts two kinds of notification on one channel: new titles and released reminders. Each post
 * first passes canNotify, then calls ensureChannel before building. Each kind uses a fixed
 * notification id, so a later post of the same kind replaces the earlier one instead of stacking.
 * Any exception while building or posting is swallowed, so a failure simply shows nothing.
 */
package top.showbox.app.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import top.showbox.app.R

/**
 * In-app notifications. Two triggers:
 *  - "New on Showbox" when the catalogue has titles not seen before
 *  - "Now Available" when a Coming Soon reminder's title appears in the catalogue
 */
object AppNotifications {

    private const val CHANNEL_ID = "showbox_new_releases"
    private const val CHANNEL_NAME = "New releases"
    private const val ID_NEW_TITLES = 1001
    private const val ID_REMINDER = 1002

    /**
     * Both the user's notification setting and, on Android 13 and later, the granted
     * POST_NOTIFICATIONS permission are required.
     */
    private fun canNotify(ctx: Context): Boolean {
        if (!Prefs.notificationsEnabled(ctx)) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return false
        }
        return true
    }

    private fun ensureChannel(ctx: Context) {
        // Notification channels exist only from Android O. The channel is created once, and later
        // calls find it and do nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "New movies and shows on Showbox"
                }
            )
        }
    }

    fun notifyNewTitles(ctx: Context, titles: List<Title>) {
        if (titles.isEmpty() || !canNotify(ctx)) return
        try {
            ensureChannel(ctx)
            // With one title, "A is now on …". With two, "A and 1 more new title …". With three,
            // "A and 2 more new titles …".
            val text = if (titles.size == 1) "${titles.first().title} is now on Showbox"
            else "${titles.first().title} and ${titles.size - 1} more new title${if (titles.size > 2) "s" else ""} on Showbox"
            val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle("New on Showbox")
                .setContentText(text)
                .setAutoCancel(true)
                .build()
            NotificationManagerCompat.from(ctx).notify(ID_NEW_TITLES, n)
        } catch (e: Exception) { }
    }

    fun notifyReminder(ctx: Context, r: Reminder) {
        if (!canNotify(ctx)) return
        try {
            ensureChannel(ctx)
            val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle("${r.title} is now available")
                .setContentText("Your Coming Soon reminder — watch it on Showbox now.")
                .setAutoCancel(true)
                .build()
            NotificationManagerCompat.from(ctx).notify(ID_REMINDER, n)
        } catch (e: Exception) { }
    }
}
