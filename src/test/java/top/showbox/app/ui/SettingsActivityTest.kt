/*
 * Checks the Settings screen under Robolectric, reached the way a user reaches it: tap Home's
 * settings button, then build SettingsActivity from the intent Home started. It checks that
 * switches, radio choices, the catalogue refresh and the PIN dialogs write to Prefs and
 * CatalogueStore and show the right texts and toasts. Before each test, UiRule empties the
 * catalogue and points the TMDB base property at a closed local port. Only the refresh test starts
 * a StubServer and points the property at it. Within each test, later steps read the Prefs that
 * earlier steps wrote, so the steps must stay in order.
 */
package top.showbox.app.ui

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.Button
import android.widget.CompoundButton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import top.showbox.app.R
import top.showbox.app.data.CatalogueStore
import top.showbox.app.data.Prefs
import top.showbox.app.data.TmdbClient
import top.showbox.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule val ui = UiRule()

    /** Settings as Home's gear button opens it. */
    private fun settings(): SettingsActivity {
        val main = startMain()
        main.tap(R.id.settings_button)
        // nextStartedActivity is the intent MainActivity fired on the tap, so Settings gets the
        // same extras Home gave it. setup() runs create, start and resume before get() returns the
        // activity.
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * The order matters. checked() reports these four first and the radios after them, and the
     * first test drops the first entry to tap Wi-Fi only on its own for its toast.
     */
    private val switches = listOf(R.id.wifi_only_switch, R.id.smart_downloads_switch, R.id.downloads_for_you_switch, R.id.notifications_switch)

    /**
     * For example, checked(R.id.dq_720, R.id.sub_medium) gives six booleans: the four switches in
     * list order, then the two radio buttons.
     */
    private fun SettingsActivity.checked(vararg radios: Int) = (switches + radios.toList()).map { findViewById<CompoundButton>(it).isChecked }

    @Test fun switchesAndChoicesAreStoredAndShownAgain() {
        val s = settings()
        // Defaults: Wi-Fi only, smart downloads and downloads-for-you are off, notifications are
        // on, and 720 quality and medium subtitles are selected.
        assertEquals(listOf(false, false, false, true, true, true), s.checked(R.id.dq_720, R.id.sub_medium))
        s.tap(R.id.wifi_only_switch)
        assertEquals("Downloads will use Wi-Fi only.", toast())
        // Each tap flips one switch, so smart downloads and downloads-for-you turn on and
        // notifications turn off. The 1080 and large radios replace the earlier choices.
        for (id in switches.drop(1) + R.id.dq_1080 + R.id.sub_large) s.tap(id)
        assertEquals(listOf(true, true, true, false), listOf(Prefs.wifiOnlyDownloads(app), Prefs.smartDownloads(app),
            Prefs.downloadsForYou(app), Prefs.notificationsEnabled(app)))
        assertEquals("1080" to "large", Prefs.downloadQuality(app) to Prefs.subtitleSize(app))

        // A second activity, built without an intent, can only get these states from the stored
        // Prefs, not from the first instance's views.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(listOf(true, true, true, false, true, true), again.checked(R.id.dq_1080, R.id.sub_large))
        // This second tap turns Wi-Fi only off again, so the toast changes to the mobile-data
        // message.
        again.tap(R.id.wifi_only_switch)
        assertEquals("Downloads allowed on mobile data too.", toast())
        again.tap(R.id.dq_480); again.tap(R.id.sub_small)
        assertEquals("480" to "small", Prefs.downloadQuality(app) to Prefs.subtitleSize(app))
    }

    @Test fun refreshFillsTmdbRowsAndTellsWhenTmdbIsDown() {
        val tmdb = StubServer.start()
        // Replaces the closed port that UiRule set, so TmdbClient reaches the local server.
        // UiRule.after clears the property again.
        System.setProperty("showbox.tmdb.base", tmdb.tmdbBase)
        val s = settings()
        val btn = s.findViewById<Button>(R.id.refresh_button)
        assertEquals("Catalogue: 13 titles (bundled, works offline).", s.text(R.id.catalogue_status))
        btn.performClick()
        // The button is disabled as soon as the refresh starts, and it is enabled again only when
        // the refresh ends. waitUntil polls for that, letting the posted result run.
        assertFalse(btn.isEnabled)
        waitUntil { btn.isEnabled }
        assertEquals("Catalogue refreshed.", toast())
        assertEquals("Refresh catalogue from TMDB", btn.text)
        val size = CatalogueStore.allTitles.size
        assertTrue(size > 13)
        assertEquals("Catalogue: $size titles (refreshed from TMDB).", s.text(R.id.catalogue_status))
        assertTrue(Prefs.lastRefreshAt(app) > 0 && CatalogueStore.hasTmdbCache(app))
        // The rows hold what the stand-in serves.
        val k = Prefs.tmdbKey(app)
        fun keys(o: JSONObject, type: String) = CatalogueStore.parseResults(o, type).map { it.key }
        // The expected trending row is built from fresh calls with the same key: movie results,
        // then TV results, cut to 12. This trace shows the row keeps that order and that cap.
        assertEquals((keys(TmdbClient.trending(k, "movie"), "movie") + keys(TmdbClient.trending(k, "tv"), "tv")).take(12),
            CatalogueStore.row("trending").map { it.key })
        // The "usa" row is expected to be the first 12 results of a US movie discover.
        assertEquals(keys(TmdbClient.discover(k, "movie", "US"), "movie").take(12), CatalogueStore.row("usa").map { it.key })

        tmdb.stop()
        // Zeroing the timestamp lets the next line show that a failed refresh does not record a
        // new one. The unchanged status line shows the earlier refreshed catalogue is kept.
        Prefs.setLastRefreshAt(app, 0)
        btn.performClick()
        waitUntil { btn.isEnabled }
        assertEquals("Refresh failed — check your connection and try again.", toast())
        assertEquals(0L, Prefs.lastRefreshAt(app))
        assertEquals("Catalogue: $size titles (refreshed from TMDB).", s.text(R.id.catalogue_status))
    }

    @Test fun pinButtonSetsAndChangesThePinButNotInAKidsProfile() {
        val s = settings()
        assertEquals("Set PIN", s.text(R.id.pin_button))
        s.tap(R.id.pin_button)
        // The first PIN dialog has an entry field and a confirm field. type() fills them in
        // view-tree order, so both get 1234.
        dialog().type("1234", "1234")
        dialog().press(BUTTON_POSITIVE)
        assertEquals("PIN set.", toast())
        assertEquals("Change PIN", s.text(R.id.pin_button))

        s.tap(R.id.pin_button)
        // Once a PIN exists, the first dialog asks for the current one. After a wrong PIN this
        // same dialog is still used, so it is typed into again. Only the correct PIN leads to the
        // dialog that asks for the new PIN twice.
        val ask = dialog()
        ask.type("4321")
        ask.press(BUTTON_POSITIVE)
        assertEquals("Wrong PIN — try again.", toast())
        ask.type("1234")
        ask.press(BUTTON_POSITIVE)
        dialog().type("5678", "5678")
        dialog().press(BUTTON_POSITIVE)
        assertEquals("PIN changed.", toast())
        assertTrue(Prefs.checkPin(app, "5678"))

        // Adds a profile whose last argument is true, marking it a kids profile, and makes it
        // active. The PIN set earlier stays stored.
        Prefs.setActiveProfile(app, Prefs.addProfile(app, "Kid", Prefs.PROFILE_COLORS[1], true).id)
        // Clearing ShadowDialog's record means the null check below proves the tap opened no
        // dialog at all.
        ShadowDialog.reset()
        s.tap(R.id.pin_button)
        assertEquals("The PIN can only be changed from an adult profile.", toast())
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertTrue(Prefs.checkPin(app, "5678"))
    }
}
