/*
 * Robolectric tests for the My List, History and Downloads panels of MainActivity. Each test saves
 * watchlist, history or download records, then switches panels through the nav and tab buttons. It
 * checks the listed rows, what a tap starts (DetailActivity, WatchActivity or
 * OfflinePlayerActivity) and what the remove and clear buttons leave in storage. Some downloads
 * are written after the activity starts, which checks that the Downloads panel picks up stored
 * changes while it is open and after the activity has been stopped and restarted. The last test
 * checks that a kids profile filters all three panels.
 */
package top.showbox.app.ui

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.showbox.app.MainActivity
import top.showbox.app.R
import top.showbox.app.data.DownloadRecord
import top.showbox.app.data.DownloadsStore
import top.showbox.app.data.HistoryEntry
import top.showbox.app.data.Prefs

@RunWith(RobolectricTestRunner::class)
class MyListFragmentTest {
    @get:Rule val ui = UiRule()

    /**
     * Writes a download for season 1, episode 1, with the id in three text fields (the title shown
     * in the list is the id). The size is 734_003_200 bytes, which is 700 × 1024 × 1024 and so
     * reads "700 MB". The at value sets list order: a larger value is listed first.
     */
    private fun download(id: String, key: String, state: String, at: Long, progress: Int = 100, reason: String = "") =
        DownloadsStore.upsert(app, DownloadRecord(id, key, 1, 1, id, "mp4", id, 734_003_200, at, state, progress, reason))

    @Test fun myListShowsSavedTitles() {
        val m = startMain()
        m.tap(R.id.nav_mylist)
        assertTrue(m.shown(R.id.mylist_container) && m.shown(R.id.mylist_empty))
        // The watchlist changes after the panel was first shown, so the panel is left and opened
        // again before its grid is checked.
        Prefs.toggleWatchlist(app, "movie:9003")
        Prefs.toggleWatchlist(app, "tv:9101")
        m.tap(R.id.nav_home)
        m.tap(R.id.nav_mylist)
        assertFalse(m.shown(R.id.mylist_empty))
        val grid = m.rv(R.id.mylist_grid)
        // Compared as a set because the test does not fix grid order; the expected detail key is
        // then picked from whichever title came first.
        assertEquals(setOf("Night Hollow", "Harbor Lights"), grid.texts(R.id.poster_title).toSet())
        val first = grid.at(0).findViewById<TextView>(R.id.poster_title).text
        grid.at(0).performClick()
        assertEquals(DetailActivity.intent(app, if (first == "Night Hollow") "movie:9003" else "tv:9101").sig(), m.started())
    }

    @Test fun historyOpensDeletesOneAndClears() {
        Prefs.ensureDefaultProfile(app)
        Prefs.addHistory(app, HistoryEntry("movie:9001", 1, 1, 1_000))
        // History lists the entry with the larger fourth value (200_000) first, so tv:9102 comes
        // before movie:9001.
        Prefs.addHistory(app, HistoryEntry("tv:9102", 1, 3, 200_000, 0.5f))
        val m = startMain()
        m.tap(R.id.nav_mylist)
        m.tap(R.id.tab_history_btn)
        assertTrue(m.shown(R.id.history_container))
        assertFalse(m.shown(R.id.mylist_container))
        val list = m.rv(R.id.history_list)
        assertEquals(listOf("Robot Pals", "The Iron Harbor"), list.texts(R.id.history_title))
        // Only the start of the meta is fixed: season, episode, then a padded bullet; the rest is
        // not checked.
        assertTrue(list.at(0).findViewById<TextView>(R.id.history_meta).text.startsWith("S1 · E3  •  "))
        list.at(0).performClick()
        assertEquals(WatchActivity.intent(app, "tv:9102", 1, 3).sig(), m.started())

        // Removing one entry updates both the list and the stored history.
        list.at(0).findViewById<android.view.View>(R.id.history_remove).performClick()
        assertEquals(listOf("The Iron Harbor"), list.texts(R.id.history_title))
        assertEquals(listOf("movie:9001"), Prefs.history(app).map { it.key })
        // Clearing empties the list and storage and brings back the empty view.
        m.tap(R.id.clear_history_button)
        assertEquals("History cleared", toast())
        assertEquals(0, list.count())
        assertTrue(m.shown(R.id.history_empty))
        assertTrue(Prefs.history(app).isEmpty())
    }

    @Test fun downloadsPlayOfflineDeleteAndShowTheirState() {
        val m = startMain()
        // Written after startMain but before the panel opens, so the panel reads all four, listed
        // by at from 4 down to 1.
        download("done", "movie:9001", "done", 4)
        download("dl", "movie:9002", "downloading", 3, 42)
        download("bad", "movie:9003", "failed", 2, 0, "Network lost")
        download("res", "movie:9004", "resolving", 1, 0)
        m.tap(R.id.nav_downloads)
        assertTrue(m.shown(R.id.downloads_container))
        val list = m.rv(R.id.downloads_list)
        // The size part appears only for done and downloading records; a failed record shows its
        // saved reason after a dash.
        assertEquals(listOf("Downloaded  •  700 MB  •  Tap to play offline", "Downloading… 42%  •  700 MB",
            "Download failed — Network lost", "Finding stream…"), list.texts(R.id.download_state))
        // Taps on the downloading and failed rows start nothing; only the done row opens the
        // offline player, keyed by the download id.
        list.at(1).performClick()
        list.at(2).performClick()
        assertNull(m.started())
        list.at(0).performClick()
        assertEquals(OfflinePlayerActivity.intent(app, "done").sig(), m.started())

        // Deleting the failed record removes it from both the list and the store, leaving three.
        list.at(2).findViewById<android.view.View>(R.id.download_remove).performClick()
        assertEquals("Download deleted", toast())
        assertEquals(listOf("done", "dl", "res"), list.texts(R.id.download_title))
        assertEquals(3, DownloadsStore.all(app).size)
        assertFalse(m.shown(R.id.downloads_empty))
        // While one is downloading, the panel re-reads the records every second.
        download("dl", "movie:9002", "downloading", 3, 80)
        later(1)
        assertEquals("Downloading… 80%  •  700 MB", list.at(1).findViewById<TextView>(R.id.download_state).text)
    }

    @Test fun downloadProgressKeepsUpdatingAfterLeavingAndComingBack() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Built with a controller instead of startMain so the test can run the activity through
        // pause, stop, restart and resume.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        download("dl", "movie:9002", "downloading", 3, 42)
        c.get().tap(R.id.nav_downloads)
        // After this cycle the one-second refresh must be running again, which the 80% check
        // proves.
        c.pause().stop().restart().resume(); idle()
        download("dl", "movie:9002", "downloading", 3, 80)
        later(1)
        // single() also requires that exactly one download row is shown.
        assertEquals("Downloading… 80%  •  700 MB", c.get().rv(R.id.downloads_list).texts(R.id.download_state).single())
    }

    @Test fun kidsProfileSeesOnlyKidsSafeTitlesOnEachPanel() {
        Prefs.ensureDefaultProfile(app)
        Prefs.setActiveProfile(app, Prefs.addProfile(app, "Kid", Prefs.PROFILE_COLORS[1], true).id)
        // Each panel is expected to keep one item of what is saved: one of two watchlist keys, one
        // of two history keys, and download b out of three.
        for (k in listOf("movie:9001", "movie:9006")) Prefs.toggleWatchlist(app, k)
        Prefs.addHistory(app, HistoryEntry("movie:9003", 1, 1, 1_000))
        Prefs.addHistory(app, HistoryEntry("tv:9102", 1, 1, 200_000))
        val m = startMain()
        download("a", "movie:9001", "done", 3)
        download("b", "tv:9103", "done", 2)
        download("c", "movie:424242", "done", 1)
        m.tap(R.id.nav_mylist)
        assertEquals(listOf("Tumble & Friends"), m.rv(R.id.mylist_grid).texts(R.id.poster_title))
        m.tap(R.id.tab_history_btn)
        assertEquals(listOf("Robot Pals"), m.rv(R.id.history_list).texts(R.id.history_title))
        m.tap(R.id.tab_downloads_btn)
        assertEquals(listOf("b"), m.rv(R.id.downloads_list).texts(R.id.download_title))
    }
}
