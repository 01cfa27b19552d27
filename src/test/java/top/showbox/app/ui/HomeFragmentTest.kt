/*
 * Robolectric tests that start MainActivity on its home screen and check what the home fragment
 * shows from the catalogue and saved preferences. They cover the rotating hero with its play and
 * My List buttons, and the poster rows, which hide together with their headers when empty. They
 * also cover the continue-watching row, the random play button, the coming-soon row filled from a
 * stub TMDB server, and the kids-profile look. Tests that need saved state write it through Prefs
 * before calling startMain, so it is already stored when the screen is built.
 */
package top.showbox.app.ui

import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.showbox.app.MainActivity
import top.showbox.app.R
import top.showbox.app.data.CatalogueStore
import top.showbox.app.data.ContinueEntry
import top.showbox.app.data.Prefs
import top.showbox.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    /**
     * Held as a field so the coming-soon test can call reset on it and start the main screen a
     * second time within one test.
     */
    @get:Rule val ui = UiRule()

    /** Whether the header just above a row shows. */
    private fun MainActivity.header(id: Int) = rv(id).let { (it.parent as ViewGroup).run { getChildAt(indexOfChild(it) - 1).isShown } }

    @Test fun rowsComeFromTheCatalogueAndEmptyRowsHideWithTheirHeaders() {
        val m = startMain()
        assertEquals("The Iron Harbor", m.text(R.id.hero_title))
        // The meta line joins year, star rating and type, each separated by a bullet with two
        // spaces on either side.
        assertEquals("2023  •  ★ 7.4  •  Movie", m.text(R.id.hero_meta))
        // Seven titles in this exact order; the hero's next title, checked at the end of this
        // test, is the first of them.
        assertEquals(listOf("Starfall Station", "Laughing Matters", "Tumble & Friends", "The Iron Harbor",
            "Galaxy Patrol", "Robot Pals", "Cold Case Files"), m.rv(R.id.latest_row).texts(R.id.poster_title))
        // Expected item count per row; each of these rows must also be showing.
        for ((id, n) in mapOf(R.id.tv_row to 4, R.id.anime_row to 2, R.id.usa_row to 4, R.id.top10_row to 6)) {
            assertEquals(n, m.rv(id).count())
            assertTrue(m.shown(id))
        }
        // The header helper reads the view just before the row in the row's parent, so it relies
        // on each header sitting directly above its row in the layout.
        assertTrue(m.header(R.id.usa_row))
        // These rows have nothing to show, so both each row and its header are expected hidden.
        for (id in listOf(R.id.kids_movies_row, R.id.canada_row, R.id.dutch_row, R.id.ott_netflix_row)) {
            assertFalse(m.shown(id))
            assertFalse(m.header(id))
        }
        // No continue-watching entries are saved in this test, so that section's header stays
        // hidden.
        assertFalse(m.shown(R.id.continue_header))

        // Every six seconds the hero moves on to the next title.
        later(6)
        assertEquals("Starfall Station", m.text(R.id.hero_title))
    }

    @Test fun heroPlaysAndTogglesMyList() {
        val m = startMain()
        // Play starts WatchActivity for the hero title's key at season 1, episode 1; the expected
        // and started intents are compared through sig().
        m.tap(R.id.hero_play)
        assertEquals(WatchActivity.intent(app, "movie:9001", 1, 1).sig(), m.started())
        // Each tap flips the label, shows a toast and updates the saved watchlist, and the second
        // tap undoes all three.
        m.tap(R.id.hero_mylist)
        assertEquals("✓ In My List", m.text(R.id.hero_mylist))
        assertEquals("Added to My List", toast())
        assertTrue(Prefs.isInWatchlist(app, "movie:9001"))
        m.tap(R.id.hero_mylist)
        assertEquals("+ My List", m.text(R.id.hero_mylist))
        assertEquals("Removed from My List", toast())
        assertFalse(Prefs.isInWatchlist(app, "movie:9001"))
    }

    @Test fun continueWatchingOpensAndRemoves() {
        Prefs.ensureDefaultProfile(app)
        // Of these three entries the row lists two, larger fourth value first: tv:9102 (2000)
        // before movie:9002 (1000); movie:1 is never listed.
        Prefs.saveContinueWatching(app, ContinueEntry("movie:9002", 1, 1, 1000, 0.5f))
        Prefs.saveContinueWatching(app, ContinueEntry("movie:1", 1, 1, 1500))
        Prefs.saveContinueWatching(app, ContinueEntry("tv:9102", 2, 5, 2000, 0.4f))
        val m = startMain()
        val row = m.rv(R.id.continue_row_home)
        assertTrue(m.shown(R.id.continue_header))
        assertEquals(listOf("Robot Pals", "Laughing Matters"), row.texts(R.id.continue_title))
        // Season 2 and episode 5 of the tv entry give the label "S2 · E5 — Resume".
        assertEquals("S2 · E5 — Resume", row.at(0).findViewById<TextView>(R.id.continue_label).text)
        row.at(0).performClick()
        assertEquals(WatchActivity.intent(app, "tv:9102", 2, 5).sig(), m.started())

        // Removing the first item moves the remaining one to position 0, so the same index removes
        // it next; with nothing left, header and row both hide.
        row.at(0).findViewById<TextView>(R.id.continue_remove).performClick()
        assertEquals(listOf("Laughing Matters"), row.texts(R.id.continue_title))
        row.at(0).findViewById<TextView>(R.id.continue_remove).performClick()
        assertFalse(m.shown(R.id.continue_header))
        assertFalse(m.shown(R.id.continue_row_home))
        // Removal deletes only the listed entries; movie:1, which never showed, stays saved.
        assertEquals(listOf("movie:1"), Prefs.continueWatching(app).map { it.key })
    }

    @Test fun playSomethingStartsATitle() {
        val m = startMain()
        m.tap(R.id.play_something_btn)
        // The toast names the chosen title after "Playing: "; single() requires exactly one
        // catalogue title with that name, which gives the key the started intent must carry.
        val name = toast()!!.removePrefix("Playing: ")
        val t = CatalogueStore.allTitles.single { it.title == name }
        assertEquals(WatchActivity.intent(app, t.key, 1, 1).sig(), m.started())
    }

    @Test fun comingSoonFromTmdbWithReminders() {
        val tmdb = StubServer.start()
        try {
            // The base is set before startMain, so it is already in place when the home screen
            // builds its coming-soon row.
            System.setProperty("showbox.tmdb.base", tmdb.tmdbBase)
            val m = startMain()
            val row = m.rv(R.id.coming_row)
            // The row fills only after the stub answers, so the test waits for at least two items
            // before it uses the one at index 1.
            waitUntil { row.count() > 1 }
            assertTrue(m.shown(R.id.coming_header))
            // Row order follows CatalogueStore.upcoming(), so its second entry is the title
            // expected at row position 1.
            val t = CatalogueStore.upcoming()[1]
            assertEquals(t.title, row.at(1).findViewById<TextView>(R.id.poster_title).text)

            // idle() lets the tapped item's dialog appear before dialog() reads it; the message is
            // built from the title's release date.
            row.at(1).performClick(); idle()
            val d = dialog()
            assertEquals("Releases ${t.releaseDate}.", d.findViewById<TextView>(android.R.id.message)!!.text)
            assertEquals("Remind Me", d.getButton(BUTTON_POSITIVE).text)
            d.press(BUTTON_POSITIVE)
            assertEquals("We'll tell you when ${t.title} arrives.", toast())
            // The reminder is stored under the type "movie" and the title's id, not under its key.
            assertTrue(Prefs.hasReminder(app, "movie", t.id))

            // A second tap on the same item offers removal, since a reminder now exists.
            row.at(1).performClick(); idle()
            assertEquals("Remove reminder", dialog().getButton(BUTTON_POSITIVE).text)
            dialog().press(BUTTON_POSITIVE)
            assertEquals("Reminder removed.", toast())
            assertFalse(Prefs.hasReminder(app, "movie", t.id))

            // After a restart with TMDB down, the list fetched earlier still fills the row.
            tmdb.stop()
            // Resetting the rule and calling startMain again stands for a restart; with the stub
            // already stopped, the row must come back with the same item count.
            ui.reset()
            val again = startMain().rv(R.id.coming_row)
            waitUntil { again.count() == row.count() }
        } finally { tmdb.stop() }
    }

    @Test fun kidsProfileGetsTheKidsLook() {
        Prefs.ensureDefaultProfile(app)
        Prefs.setActiveProfile(app, Prefs.addProfile(app, "Kid", Prefs.PROFILE_COLORS[1], true).id)
        val m = startMain()
        assertTrue(CatalogueStore.kidsMode)
        val root = m.findViewById<ViewGroup>(R.id.fragment_container).getChildAt(0)
        // Kotlin reads a hex literal above Int.MAX_VALUE as a Long, so toInt() turns the ARGB
        // constant into the Int that ColorDrawable.color returns.
        assertEquals(0xFFFFF3E0.toInt(), (root.background as ColorDrawable).color)
        assertTrue(m.shown(R.id.kids_badge))
        assertFalse(m.shown(R.id.settings_button))
        assertEquals(0xFF1A1A1A.toInt(), m.findViewById<TextView>(R.id.coming_header).currentTextColor)
        // Only kids-safe titles: the hero falls back to them, and rows without any hide.
        assertEquals("Tumble & Friends", m.text(R.id.hero_title))
        // Of the seven latest titles only these two remain, and the hero starts on the first of
        // them.
        assertEquals(listOf("Tumble & Friends", "Robot Pals"), m.rv(R.id.latest_row).texts(R.id.poster_title))
        assertFalse(m.shown(R.id.uk_row))
        assertFalse(m.shown(R.id.coming_row))
    }
}
