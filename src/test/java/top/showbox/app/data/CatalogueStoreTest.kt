/*
 * Checks how CatalogueStore filters, orders and overlays titles, using the catalogue that
 * reloadCatalogue loads before and after each test. Reloading on both sides means kidsMode, the
 * upcoming list and any TMDB overlay set by one test do not carry into the next. Small Title
 * values built by t test single predicates directly, while the other checks read the store's list
 * methods and compare keys. Tests that reach TMDB set the showbox.tmdb.base property to
 * stub.tmdbBase before calling the store, and tearDown clears it before the reload.
 */
package top.showbox.app.data

import java.io.File
import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.showbox.app.reloadCatalogue
import top.showbox.app.stub

@RunWith(RobolectricTestRunner::class)
class CatalogueStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun keys(l: List<Title>) = l.map { it.key }
    /**
     * Builds a Title whose type and numeric id are split out of the key, so the key must be
     * type:integer; for example "movie:3" gives type movie and id 3. Only the date, year, genres
     * and adult flag vary between calls.
     */
    private fun t(key: String, date: String = "", year: Int = 0, genres: List<Int> = emptyList(), adult: Boolean = false) =
        Title(key, key.substringBefore(':'), key.substringAfter(':').toInt(), key, year, 5.0, "", null, "", "en", genres, adult, date)

    @Before fun setUp() = reloadCatalogue(app)

    @After fun tearDown() {
        // The property is cleared before reloading, so the next test does not inherit the test
        // server address.
        System.clearProperty("showbox.tmdb.base")
        reloadCatalogue(app)
    }

    @Test fun kidsModeKeepsOnlyKidsGenresWithoutBannedOnes() {
        // Only the first title qualifies: the second has a genre but is adult, the third has no
        // genres at all, the fourth's only genre is not a kids genre, and the fifth pairs an
        // allowed genre with a banned one.
        assertEquals(listOf(true, false, false, false, false), listOf(t("movie:1", genres = listOf(10751)), t("movie:2", genres = listOf(16), adult = true),
            t("movie:3"), t("movie:4", genres = listOf(35)), t("movie:5", genres = listOf(10762, 9648))).map(CatalogueStore::isKidsSafe))
        // With kidsMode off all eight listed movies show. Turning it on narrows movies, TV and
        // even languagesPresent to kids-safe titles, which leaves Japanese as the only non-English
        // language.
        assertEquals(8, CatalogueStore.movies().size)
        CatalogueStore.kidsMode = true
        assertEquals(listOf("movie:9006", "movie:9007"), keys(CatalogueStore.movies()))
        assertEquals(listOf("tv:9102", "tv:9103"), keys(CatalogueStore.tvShows()))
        assertEquals(listOf("ja" to "Japanese"), CatalogueStore.languagesPresent())
    }

    @Test fun unreleasedTitlesAreKeptOutOfListsButFoundByKey() {
        val today = LocalDate.now()
        // A full date is compared with today, so today passes and tomorrow fails. With no date the
        // year decides, so this year passes and next year fails. A title with neither counts as
        // released.
        assertEquals(listOf(true, false, true, false, true), listOf(t("movie:1", today.toString()), t("movie:2", today.plusDays(1).toString()),
            t("movie:3", year = today.year), t("movie:4", year = today.year + 1), t("movie:5")).map(CatalogueStore::isReleased))
        // movie:9008 is unreleased, so title() still resolves it by key while allTitles and search
        // leave it out.
        assertNotNull(CatalogueStore.title("movie:9008"))
        assertFalse("movie:9008" in keys(CatalogueStore.allTitles))
        assertEquals(emptyList<String>(), keys(CatalogueStore.search("frontier")))
        // A locale with its own digits still compares dates as yyyy-MM-dd.
        val locale = Locale.getDefault()
        // The -u-nu-arab extension switches the number system to Arabic-Indic digits. The finally
        // block restores the previous default so later tests keep their locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"))
        try { assertTrue(CatalogueStore.isFuture(t("movie:2", today.plusDays(1).toString()))) } finally { Locale.setDefault(locale) }
    }

    @Test fun trendingFallsBackThroughRowsToAllTitles() {
        // Unreleased movie:9008 never appears in the trending order. Kids mode filters that same
        // sequence down to the two kids-safe movies rather than producing a new order.
        assertEquals(listOf("movie:9001", "movie:9005", "movie:9002", "movie:9006", "movie:9003", "movie:9004", "movie:9007", "movie:9009"),
            keys(CatalogueStore.trendingMovies()))
        assertEquals(listOf("tv:9101", "tv:9104", "tv:9105", "tv:9103", "tv:9102"), keys(CatalogueStore.trendingTv()))
        CatalogueStore.kidsMode = true
        assertEquals(listOf("movie:9006", "movie:9007"), keys(CatalogueStore.trendingMovies()))
    }

    @Test fun upcomingIsDatedFutureTitlesEarliestFirstCappedAtTwenty() {
        // Dates count down with the index: it=1 gives movie:101 on 2040-01-25, and it=25 gives
        // movie:125 on 2040-01-01. Sorted earliest first, movie:9008 (2039-12-31) leads and the
        // cap of twenty leaves room for 125 down to 107. movie:200 has only a year and is not
        // listed.
        val fetched = (1..25).map { t("movie:${100 + it}", date = "2040-01-${"%02d".format(26 - it)}") } +
            t("movie:200", year = 2041) + t("movie:9008", date = "2039-12-31", genres = listOf(16))
        CatalogueStore.setUpcoming(fetched)
        val up = CatalogueStore.upcoming()
        assertEquals(listOf("movie:9008") + (125 downTo 107).map { "movie:$it" }, keys(up))
        CatalogueStore.kidsMode = true
        // Only movie:9008 carries a kids genre, so kids mode keeps just that one.
        assertEquals(listOf("movie:9008"), keys(CatalogueStore.upcoming()))
    }

    @Test fun upcomingFetchIsCachedForADay() {
        System.setProperty("showbox.tmdb.base", stub.tmdbBase)
        val cache = File(app.filesDir, "upcoming.json")
        val data = JSONObject().put("results", JSONArray().put(JSONObject().put("id", 77).put("title", "Cached").put("release_date", "2040-05-05")))
        // A fetchedAt one hour back is within the day, so fetchUpcoming uses this file and
        // movie:77 comes from it rather than from the server.
        cache.writeText(JSONObject().put("fetchedAt", System.currentTimeMillis() - 3_600_000).put("data", data).toString())
        var loaded = 0
        CatalogueStore.fetchUpcoming(app, "k") { loaded++ }
        assertEquals(listOf("movie:9008", "movie:77"), keys(CatalogueStore.upcoming()))
        val hits = loaded
        // At exactly 24 hours old the cache is stale. The store fetches from the server, calls the
        // callback once more, lists the server's 1021–1023 and rewrites the file with a fresh
        // fetchedAt.
        cache.writeText(JSONObject().put("fetchedAt", System.currentTimeMillis() - 86_400_000).put("data", data).toString())
        CatalogueStore.fetchUpcoming(app, "k") { loaded++ }
        assertEquals(hits + 1, loaded)
        assertEquals(listOf("movie:9008", "movie:1021", "movie:1022", "movie:1023"), keys(CatalogueStore.upcoming()))
        assertTrue(JSONObject(cache.readText()).getLong("fetchedAt") > System.currentTimeMillis() - 60_000)
    }

    @Test fun tmdbRefreshOverlaysRowsAndProviders() {
        System.setProperty("showbox.tmdb.base", stub.tmdbBase)
        // A successful refresh returns true and leaves a cache file. The rows below then mix TMDB
        // ids (1000s and 2000s) with catalogue ids (9000s) in the order the overlay gives.
        assertTrue(CatalogueStore.refreshFromTmdb(app, "k") && CatalogueStore.hasTmdbCache(app))
        fun row(r: String) = keys(CatalogueStore.row(r)).map { it.substringAfter(':').toInt() }
        assertEquals(listOf(1005, 1001, 1019, 1006, 9005, 1002, 1007, 9001, 1003, 1008, 9007, 1013), row("trending"))
        // The first twelve trending movies are exactly the overlaid trending row, so that row
        // takes precedence in trendingMovies.
        assertEquals(keys(CatalogueStore.row("trending")), keys(CatalogueStore.trendingMovies().take(12)))
        assertEquals(listOf(1005, 1001, 9005, 9001, 9006, 9003, 1012), row("usa"))
        assertEquals(listOf(1007, 1003, 1003, 1008, 1004, 1009, 1002, 1010), row("tier_one"))
        assertEquals(listOf(1013, 9004), row("french"))
        assertEquals(listOf(1001, 9006, 1002, 1003, 1004), row("kids_movies"))
        assertEquals(listOf(2008, 9102, 2009, 2010), row("kids_tv"))
        // Anime keys list movies before TV, and each group mixes TMDB and catalogue titles.
        assertEquals(listOf("movie:1019", "movie:9007", "movie:1020", "tv:2011", "tv:9103", "tv:2012"), CatalogueStore.animeKeys().toList())
        // tv:9101 appears in ott_netflix and gets Netflix alongside Max. row() drops the type, so
        // 2011, 2002 and 9101 in that row are TV ids.
        assertEquals(listOf("Max", "Netflix"), CatalogueStore.providersFor("tv:9101"))
        assertEquals(listOf(1005, 1019, 1002, 9001, 1013, 1015, 2011, 2002, 9101), row("ott_netflix"))
        assertEquals(listOf("Netflix"), CatalogueStore.providersFor("movie:1005"))

        // When requests are sent under /missing, the refresh fails and reports false instead of
        // throwing.
        System.setProperty("showbox.tmdb.base", stub.tmdbBase + "/missing")
        assertFalse(CatalogueStore.refreshFromTmdb(app, "k"))
    }

    @Test fun languagesAreListedByCodeWithoutEnglish() {
        // languagesPresent is sorted by code and leaves out English. titlesByLanguage matches the
        // code regardless of case. languageName returns the code upper-cased when it has no name
        // for it.
        assertEquals(listOf("de" to "German", "es" to "Spanish", "fr" to "French", "ja" to "Japanese"), CatalogueStore.languagesPresent())
        assertEquals(listOf("movie:9004"), keys(CatalogueStore.titlesByLanguage("FR")))
        assertEquals("XX", CatalogueStore.languageName("xx"))
    }
}
