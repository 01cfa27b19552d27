/*
 * Drives MainActivity's browse and search screens through extension helpers such as startMain,
 * tap, text, shown, rv and started, and checks which poster titles each grid lists. Grid contents
 * come from the catalogue plus any cached TMDB file, which must be written before startMain.
 * Category chips are Buttons built into category_chips for the current mode. chip() clicks one by
 * its label and idles, so the grid is rebuilt before the next assertion.
 */
package top.showbox.app.ui

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.showbox.app.MainActivity
import top.showbox.app.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowseSearchTest {
    @get:Rule val ui = UiRule()

    private fun MainActivity.grid() = rv(R.id.browse_grid)

    private fun MainActivity.chips() = findViewById<LinearLayout>(R.id.category_chips).let { row -> List(row.childCount) { row.getChildAt(it) as Button } }

    private fun MainActivity.chip(label: String) { chips().single { it.text == label }.performClick(); idle() }

    @Test fun homeChipsOpenBrowseWithTheModesTitles() {
        val m = startMain()
        // Each home chip opens browse with its heading and the mode's titles in catalogue order.
        // None of these lists is long enough to need a load-more button.
        for ((chip, title, names) in listOf(
            Triple(R.id.chip_movies, "Movies", listOf("The Iron Harbor", "Laughing Matters", "Night Hollow", "Paper Hearts",
                "Starfall Station", "Tumble & Friends", "Sky Lantern", "Quiet Rooms")),
            Triple(R.id.chip_tv, "TV Series", listOf("Harbor Lights", "Robot Pals", "Blade of the Moon", "Cold Case Files", "Galaxy Patrol")),
            Triple(R.id.chip_anime, "Anime", listOf("Sky Lantern", "Blade of the Moon")))) {
            m.tap(R.id.nav_home)
            m.tap(chip)
            assertEquals(title, m.text(R.id.browse_title))
            assertEquals(names, m.grid().texts(R.id.poster_title))
            assertFalse(m.shown(R.id.load_more_button))
        }
        // The last mode opened is Anime, whose first poster, Sky Lantern, has the key movie:9007.
        m.grid().at(0).performClick()
        assertEquals(DetailActivity.intent(app, "movie:9007").sig(), m.started())
    }

    @Test fun chipsNarrowTheGrid() {
        val m = startMain()
        m.tap(R.id.chip_movies)
        // The chip row combines genres, countries, years, decades and languages. Only German,
        // French and Japanese appear among the languages, because English is left out.
        assertEquals(listOf("All", "Action", "Comedy", "Horror", "Romance", "Drama", "Thriller", "Sci-Fi", "USA", "UK",
            "2025", "2024", "2023", "2020s", "2010s", "German", "French", "Japanese"), m.chips().map { it.text.toString() })
        for ((label, names) in listOf(
            "Action" to listOf("The Iron Harbor", "Starfall Station"),
            "USA" to listOf("The Iron Harbor", "Night Hollow", "Starfall Station", "Tumble & Friends"),
            "2010s" to listOf("Quiet Rooms"),
            "French" to listOf("Paper Hearts"))) {
            m.chip(label)
            assertEquals(names, m.grid().texts(R.id.poster_title))
        }
        m.chip("All")
        assertEquals(8, m.grid().count())

        // A chip with none of this mode's titles shows its whole row.
        m.tap(R.id.nav_home)
        m.tap(R.id.chip_tv)
        // TV has no comedy, so the grid shows the whole Comedy row, which is a movie.
        m.chip("Comedy")
        assertEquals(listOf("Laughing Matters"), m.grid().texts(R.id.poster_title))
    }

    @Test fun loadMoreAddsThirtyAtATime() {
        // A cached TMDB snapshot of 65 more movies, overlaid when the catalogue loads.
        val results = JSONArray((1..65).map { JSONObject().put("id", 7000 + it).put("title", "Reel $it").put("release_date", "2020-01-01") })
        // The file must exist before startMain so the catalogue overlays it: 8 catalogue movies
        // plus 65 gives 73.
        File(app.filesDir, "catalogue-tmdb.json").writeText(JSONObject().put("movies", JSONObject().put("results", results)).toString())
        val m = startMain()
        m.tap(R.id.chip_movies)
        // Pages grow by thirty: 30, then 60, then all 73, at which point the button hides.
        // Choosing a chip resets the page to thirty.
        for (n in listOf(30, 60)) {
            assertEquals(n, m.grid().count())
            assertTrue(m.shown(R.id.load_more_button))
            m.tap(R.id.load_more_button)
        }
        assertEquals(73, m.grid().count())
        assertFalse(m.shown(R.id.load_more_button))
        m.chip("All")
        assertEquals(30, m.grid().count())
    }

    @Test fun searchHintsSuggestsAndCountsResults() {
        val m = startMain()
        m.tap(R.id.nav_search)
        val input = m.findViewById<EditText>(R.id.search_input)
        val suggestions = m.findViewById<LinearLayout>(R.id.suggestions_row)
        val hint = "Type at least 2 letters to search movies, TV shows and anime."
        // With no query the suggestion row lists movies in this fixed order. The second, Starfall
        // Station, is movie:9005.
        assertEquals(listOf("The Iron Harbor", "Starfall Station", "Laughing Matters", "Tumble & Friends", "Night Hollow",
            "Paper Hearts", "Sky Lantern", "Quiet Rooms"), List(suggestions.childCount) { (suggestions.getChildAt(it) as Button).text.toString() })

        // Matching ignores case and covers TV as well as movies. Fewer than two letters after
        // trimming shows the hint and the suggestions instead of results.
        for ((q, text, names) in listOf(
            Triple("harbor", "2 results", listOf("The Iron Harbor", "Harbor Lights")),
            Triple("ROBOT", "1 result", listOf("Robot Pals")),
            Triple("zz", "No results for \"zz\".", emptyList()),
            Triple(" h ", hint, emptyList()))) {
            input.setText(q)
            assertEquals(text, m.text(R.id.search_hint))
            assertEquals(names, m.rv(R.id.search_grid).texts(R.id.poster_title))
            assertEquals(q == " h ", m.shown(R.id.suggestions_row) && m.shown(R.id.suggestions_label))
        }
        suggestions.getChildAt(1).performClick()
        assertEquals(DetailActivity.intent(app, "movie:9005").sig(), m.started())
        input.setText("robot")
        m.rv(R.id.search_grid).at(0).performClick()
        assertEquals(DetailActivity.intent(app, "tv:9102").sig(), m.started())
    }
}
