/*
 * Checks that Prefs keeps watchlist, history, ratings, continue-watching and other data in the
 * shared preferences file named showbox, scoped to the active profile. Every test first calls
 * ensureDefaultProfile, which creates the main profile or moves unscoped data into it; per-profile
 * calls then read and write only the active profile. raw reads the file directly to check what the
 * store leaves behind, such as removed old keys, deleted profile keys or a PIN that is not stored
 * as typed.
 */
package top.showbox.app.data

import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val raw get() = app.getSharedPreferences("showbox", 0)

    @Test fun legacyListsMoveIntoTheFirstProfileAndListsStayPerProfile() {
        // Unscoped watchlist and watch_history keys are moved into the main profile and then
        // removed from the file.
        raw.edit().putStringSet("watchlist", setOf("movie:9001"))
            .putString("watch_history", """[{"key":"tv:9101","season":2,"episode":3,"ts":5}]""").apply()
        Prefs.ensureDefaultProfile(app)
        assertEquals("main", Prefs.activeProfileId(app))
        assertEquals(setOf("movie:9001"), Prefs.watchlist(app))
        assertEquals(listOf(HistoryEntry("tv:9101", 2, 3, 5)), Prefs.history(app))
        assertFalse(raw.contains("watchlist") || raw.contains("watch_history"))

        // A blank name is accepted. The final true marks the profile as kids, which isKidsMode
        // reports once it is active.
        val kid = Prefs.addProfile(app, " ", Prefs.PROFILE_COLORS[1], true)
        Prefs.setActiveProfile(app, kid.id)
        assertTrue(Prefs.isKidsMode(app))
        assertEquals(emptySet<String>(), Prefs.watchlist(app))
        // These writes go to the kid profile only: back on main, the watchlist is main's and there
        // are no ratings. The reminder set while kid was active is still seen, so reminders are
        // not scoped by profile.
        assertTrue(Prefs.toggleWatchlist(app, "tv:9102"))
        Prefs.setRating(app, "tv:9102", 2)
        Prefs.markEpisodeWatched(app, "tv:9102", 1, 4)
        Prefs.setReminder(app, Reminder("movie", 9008, "The Long Frontier", "2031-05-01"))
        Prefs.setActiveProfile(app, "main")
        assertEquals(setOf("movie:9001"), Prefs.watchlist(app))
        assertEquals(emptyMap<String, Int>(), Prefs.ratings(app))
        assertTrue(Prefs.hasReminder(app, "movie", 9008))

        // Deleting the active profile switches to the remaining one and removes every key ending
        // in _main. The last profile cannot be deleted, so the second call returns false.
        assertTrue(Prefs.deleteProfile(app, "main"))
        assertEquals(kid.id, Prefs.activeProfileId(app))
        assertFalse(raw.all.keys.any { it.endsWith("_main") })
        assertTrue(Prefs.isEpisodeWatched(app, "tv:9102", 1, 4))
        assertFalse(Prefs.deleteProfile(app, kid.id))
        assertEquals(listOf(kid), Prefs.profiles(app))
    }

    @Test fun historyMergesRepeatsOfAnEpisodeWithinSixtySeconds() {
        Prefs.ensureDefaultProfile(app)
        Prefs.addHistory(app, HistoryEntry("tv:9101", 1, 2, 10_000, 0.4f))
        // The repeat of the same episode 40 s later replaces the first entry. It takes the new
        // watchedAt but keeps the earlier progress of 0.4, since it carries none of its own.
        Prefs.addHistory(app, HistoryEntry("tv:9101", 1, 2, 50_000))
        assertEquals(listOf(HistoryEntry("tv:9101", 1, 2, 50_000, 0.4f)), Prefs.history(app))
        Prefs.addHistory(app, HistoryEntry("tv:9101", 1, 3, 60_000))
        // This repeat is exactly 60 s after 50 000, which is not within the window, so it stays a
        // separate entry. History lists the newest entry first.
        Prefs.addHistory(app, HistoryEntry("tv:9101", 1, 2, 110_000, 0.9f))
        assertEquals(listOf(110_000L, 60_000L, 50_000L), Prefs.history(app).map { it.watchedAt })
    }

    @Test fun continueWatchingKeepsOneEntryPerTitleNewestTwenty() {
        Prefs.ensureDefaultProfile(app)
        // Twenty-one entries with rising times leave the newest twenty, newest first, so movie:1
        // is dropped. Saving movie:5 again replaces its entry with every new field rather than
        // adding a second one.
        for (i in 1..21) Prefs.saveContinueWatching(app, ContinueEntry("movie:$i", 1, 1, i * 1000L))
        assertEquals((21 downTo 2).map { "movie:$it" }, Prefs.continueWatching(app).map { it.key })
        Prefs.saveContinueWatching(app, ContinueEntry("movie:5", 2, 7, 99_000, 0.5f))
        assertEquals(listOf(ContinueEntry("movie:5", 2, 7, 99_000, 0.5f)), Prefs.continueWatching(app).filter { it.key == "movie:5" })
        assertEquals(20, Prefs.continueWatching(app).size)
    }

    @Test fun ratingsRemindersAndPin() {
        Prefs.ensureDefaultProfile(app)
        Prefs.setRating(app, "movie:9001", 2)
        Prefs.setRating(app, "movie:9002", -1)
        // Rating 0 deletes the stored rating, so ratings() omits it and rating() returns 0. A
        // rating of -1 is kept.
        Prefs.setRating(app, "movie:9001", 0)
        assertEquals(mapOf("movie:9002" to -1), Prefs.ratings(app))
        assertEquals(0, Prefs.rating(app, "movie:9001"))

        Prefs.setReminder(app, Reminder("movie", 9008, "Old", ""))
        Prefs.setReminder(app, Reminder("tv", 9008, "Show", ""))
        // Reminders are keyed by type and id. This replaces the first movie reminder, and the new
        // one goes to the end, after the tv reminder with the same id.
        Prefs.setReminder(app, Reminder("movie", 9008, "New", "2031-05-01"))
        assertEquals(listOf("Show", "New"), Prefs.reminders(app).map { it.title })
        Prefs.removeReminder(app, "tv", 9008)
        assertFalse(Prefs.hasReminder(app, "tv", 9008))

        assertFalse(Prefs.hasPin(app))
        // checkPin fails while no PIN is set and trims its input once one is. No stored value
        // equals the PIN as typed.
        assertFalse(Prefs.checkPin(app, ""))
        Prefs.setPin(app, "1234")
        assertTrue(Prefs.hasPin(app) && Prefs.checkPin(app, " 1234 "))
        assertFalse(Prefs.checkPin(app, "4321"))
        assertFalse(raw.all.values.any { it == "1234" })
    }
}
