/*
 * Robolectric tests of what starting the app does. They cover the first-run permission request and
 * the seen-title baseline, new-title and reminder notifications, the periodic refresh alarm and
 * its staleness rule, and a background refresh ending while the activity is stopped. The top-level
 * helpers reset CatalogueStore's static state by reflection, switch the faked network's internet
 * capability, and wait for plain worker threads started by the code under test. Each test points
 * the TMDB base property at the stub server and reloads the catalogue before and after, so no test
 * sees another's catalogue.
 */
package top.showbox.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import top.showbox.app.data.*
import top.showbox.app.ui.count
import top.showbox.app.ui.rv
import top.showbox.stubs.StubServer

/** One TMDB stand-in for the whole run. */
val stub by lazy { StubServer.start() }

/** Empties CatalogueStore (JVM-wide state) and loads the bundled catalogue again. */
fun reloadCatalogue(ctx: Context) {
    // Emptying first also clears the loaded flag, so the following load starts from nothing.
    emptyCatalogue()
    CatalogueStore.load(ctx)
}

/** CatalogueStore as a new process finds it: empty, not loaded, kids mode off. */
fun emptyCatalogue() {
    // Each private static field is read by name. Maps and lists are cleared in place, and anything
    // else is treated as the Boolean loaded flag and set false. Renaming any of these fields in
    // CatalogueStore makes getDeclaredField throw.
    for (n in listOf("titlesByKey", "rows", "providerOf", "heroKeys", "upcomingList", "loaded")) CatalogueStore::class.java.getDeclaredField(n).let {
        it.isAccessible = true
        when (val v = it.get(null)) { is MutableMap<*, *> -> v.clear(); is MutableList<*> -> v.clear(); else -> it.setBoolean(null, false) }
    }
    CatalogueStore.kidsMode = false
}

/** The active (cellular) network gets or loses internet capability. */
fun network(ctx: Context, online: Boolean) {
    // Both states keep a cellular transport, so only internet capability changes. The shadow
    // applies it to the current active network.
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Runs [block], then waits for the plain Threads ("Thread-N") it started to end. */
fun awaitThreads(block: () -> Unit) {
    // Threads alive before the block are ignored. New threads named "Thread-" are joined 200 ms at
    // a time until none remain. At the 30-second deadline the helper returns without failing, and
    // threads named otherwise are never waited for.
    val before = Thread.getAllStackTraces().keys
    block()
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        val live = Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("Thread-") && it.isAlive }
        if (live.isEmpty()) return
        live.forEach { it.join(200) }
    }
}

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Joins the notification's title and text with " / ", the form the assertions expect.
     */
    private fun text(id: Int) = nm.getNotification(id).extras.let { it.getString(Notification.EXTRA_TITLE) + " / " + it.getString(Notification.EXTRA_TEXT) }

    @Before fun setUp() {
        // The stub's base URL receives the TMDB calls. tearDown clears it and reloads the bundled
        // catalogue.
        System.setProperty("showbox.tmdb.base", stub.tmdbBase)
        reloadCatalogue(app)
    }

    @After fun tearDown() {
        System.clearProperty("showbox.tmdb.base")
        reloadCatalogue(app)
    }

    private fun launch(): MainActivity {
        var a: MainActivity? = null
        // Building the activity inside awaitThreads lets work started during launch finish before
        // anything is asserted.
        awaitThreads { a = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
        return a!!
    }

    @Test fun firstRunRecordsSeenTitlesWithoutNoticeAndAsksPermissionOnce() {
        // The first launch asks for POST_NOTIFICATIONS once, and the second asks for nothing.
        // After the first run every catalogue key counts as seen. An empty seen set is then
        // treated as a first run again, so even with permission no notice is posted.
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(launch()).lastRequestedPermission.requestedPermissions.toList())
        assertNull(shadowOf(launch()).lastRequestedPermission)
        assertEquals(CatalogueStore.allTitles.map { it.key }.toSet(), Prefs.seenCatalogueKeys(app))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        Prefs.setSeenCatalogueKeys(app, emptySet())
        launch()
        assertEquals(0, nm.size())
    }

    @Test fun startPostsAtMostFiveNewTitlesFiresReminderOnceAndArmsAlarm() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        Prefs.setSeenCatalogueKeys(app, setOf("movie:9001"))
        Prefs.setReminder(app, Reminder("movie", 9003, "Night Hollow", "2022-10-21"))
        Prefs.setReminder(app, Reminder("movie", 9008, "The Long Frontier", "2031-05-01"))
        launch()
        // Only movie:9001 was seen, yet the notice names one title "and 4 more", so it covers five
        // titles. The past-dated reminder fires as id 1002 and is removed, while the 2031 one
        // stays. The second launch posts nothing, and exactly one repeating elapsed-time wakeup
        // alarm is armed.
        assertEquals("New on Showbox / Laughing Matters and 4 more new titles on Showbox", text(1001))
        assertEquals("Night Hollow is now available / Your Coming Soon reminder — watch it on Showbox now.", text(1002))
        assertEquals(listOf(9008), Prefs.reminders(app).map { it.id })
        app.getSystemService(NotificationManager::class.java).cancelAll()
        launch()
        assertEquals(0, nm.size())

        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP to RefreshScheduler.INTERVAL_MS, alarm.getType() to alarm.getIntervalMs())
    }

    @Test fun refreshEndingAfterTheAppIsLeftRedrawsHomeForTheReturn() {
        network(app, true)
        val c = Robolectric.buildActivity(MainActivity::class.java)
        // Holding the store's lock keeps the refresh from applying its rows until the app is left.
        awaitThreads { synchronized(CatalogueStore) { c.setup().pause().stop().saveInstanceState(Bundle()) } }
        shadowOf(Looper.getMainLooper()).idle()
        c.restart().resume()
        assertEquals(7, c.get().rv(R.id.usa_row).count())
    }

    @Test fun notificationsSwitchAndPermissionStopBothNotices() {
        val one = CatalogueStore.movies().take(1)
        val both = { AppNotifications.notifyNewTitles(app, one); AppNotifications.notifyReminder(app, Reminder("movie", 9003, "Night Hollow", "")) }
        // Nothing is posted without permission, or with the switch off. Once both allow it, one
        // title and two titles get different wording, with a singular "title" after "1 more". The
        // final pair gives two notifications: 1001 is replaced and 1002 added.
        both()
        assertEquals(0, nm.size())
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        Prefs.setNotificationsEnabled(app, false)
        both()
        assertEquals(0, nm.size())
        Prefs.setNotificationsEnabled(app, true)
        AppNotifications.notifyNewTitles(app, one)
        assertEquals("New on Showbox / The Iron Harbor is now on Showbox", text(1001))
        AppNotifications.notifyNewTitles(app, CatalogueStore.movies().take(2))
        assertEquals("New on Showbox / The Iron Harbor and 1 more new title on Showbox", text(1001))
        both()
        assertEquals(2, nm.size())
    }

    @Test fun refreshIfStaleRunsOnlyWhenStaleAndOnline() {
        var refreshed = 0
        // Offline, nothing refreshes and no cache is written. Online, one refresh writes the cache
        // and stamps the time, but leaves the in-memory catalogue untouched.
        awaitThreads { RefreshScheduler.refreshIfStale(app, false) { refreshed++ } }
        assertFalse(CatalogueStore.hasTmdbCache(app))
        network(app, true)
        awaitThreads { RefreshScheduler.refreshIfStale(app, false) { refreshed++ } }
        assertEquals(1, refreshed)
        assertTrue(CatalogueStore.hasTmdbCache(app) && System.currentTimeMillis() - Prefs.lastRefreshAt(app) < 60_000)
        assertNull("not applied in memory", CatalogueStore.title("movie:1001"))

        val hour = 3_600_000L
        // 11 hours old is not stale and the callback is not called, while 13 hours and 0 both are.
        // The threshold therefore lies between 11 and 13 hours.
        Prefs.setLastRefreshAt(app, System.currentTimeMillis() - 11 * hour)
        awaitThreads { RefreshScheduler.refreshIfStale(app, true) { refreshed++ } }
        assertEquals(1, refreshed)
        Prefs.setLastRefreshAt(app, System.currentTimeMillis() - 13 * hour)
        assertTrue(RefreshScheduler.isStale(app))
        Prefs.setLastRefreshAt(app, 0)
        assertTrue(RefreshScheduler.isStale(app))

        // A failing refresh returns false and leaves the zeroed timestamp unstamped.
        System.setProperty("showbox.tmdb.base", stub.tmdbBase + "/missing")
        assertFalse(RefreshScheduler.refreshNowSync(app, true))
        assertEquals(0, Prefs.lastRefreshAt(app))
    }

    @Test fun bootArmsTheAlarmWhoseFiringRefreshesTheCacheWhenStale() {
        network(app, true)
        // The boot broadcast arms the single alarm. Firing it with a zero timestamp refreshes the
        // cache but not memory. Firing again one hour after a refresh leaves the timestamp
        // unchanged.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val fire = { awaitThreads { am.fireAlarm(am.scheduledAlarms.single()); shadowOf(Looper.getMainLooper()).idle() } }
        fire()
        assertTrue(CatalogueStore.hasTmdbCache(app) && Prefs.lastRefreshAt(app) > 0)
        assertNull(CatalogueStore.title("movie:1001"))
        val fresh = System.currentTimeMillis() - 3_600_000L
        Prefs.setLastRefreshAt(app, fresh)
        fire()
        assertEquals(fresh, Prefs.lastRefreshAt(app))
    }
}
