/*
 * Robolectric tests for the profile picker. They check the profile list with its trailing Add
 * profile tile, switching the active profile and relaunching MainActivity as a fresh task, and
 * creating profiles through a dialog. They also check deleting profiles by long press and the PIN
 * checks around Kids profiles. Profiles and the PIN are seeded through Prefs, and each dialog step
 * is driven through dialog(), type() and press(). Results are read from toasts, Prefs and the
 * grid's names.
 */
package top.showbox.app.ui

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import top.showbox.app.data.Prefs

@RunWith(RobolectricTestRunner::class)
class ProfilePickerActivityTest {
    @get:Rule val ui = UiRule()

    /**
     * idle() after setup so work posted while the picker starts has run before the grid is read.
     */
    private fun picker(intent: Intent? = null) =
        Robolectric.buildActivity(ProfilePickerActivity::class.java, intent).setup().get().also { idle() }

    /**
     * The names include the trailing "Add profile" tile, so every expected list ends with it.
     */
    private fun ProfilePickerActivity.names() = rv(R.id.profiles_grid).texts(R.id.profile_name)

    private fun ProfilePickerActivity.tile(i: Int) = rv(R.id.profiles_grid).at(i)

    /**
     * Fills the new-profile dialog's name field and, for kids, checks the Kids type; otherwise the
     * type is left as the dialog set it.
     */
    private fun AlertDialog.name(s: String, kids: Boolean = false) {
        findViewById<TextView>(R.id.new_profile_name)!!.text = s
        if (kids) findViewById<RadioGroup>(R.id.new_profile_type)!!.check(R.id.type_kids)
    }

    @Test fun picksAProfileAndOpensHomeForIt() {
        Prefs.ensureDefaultProfile(app)
        // Ann is made active only to save a watchlist title under her, then Main is active again,
        // so the saved title belongs to Ann alone.
        val ann = Prefs.addProfile(app, "Ann", Prefs.PROFILE_COLORS[1], false)
        Prefs.setActiveProfile(app, ann.id)
        Prefs.toggleWatchlist(app, "movie:9001")
        Prefs.setActiveProfile(app, "main")

        val a = picker()
        assertEquals(listOf("Main", "Ann", "Add profile"), a.names())
        // Tile 1 is Ann; picking her launches MainActivity with exactly NEW_TASK and CLEAR_TASK
        // and finishes the picker.
        a.tile(1).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(a.isFinishing)
        // Home opens with Ann's own list: her saved hero title reads as saved.
        assertEquals("✓ In My List", startMain(next).text(R.id.hero_mylist))
    }

    @Test fun createsAProfileAndRefusesAnEmptyName() {
        // No profile is seeded, yet Main sits at tile 0 and Add profile at tile 1, so one profile
        // already exists once the picker is open.
        val a = picker()
        a.tile(1).performClick(); idle()
        val d = dialog()
        // A name of spaces only counts as empty: the dialog stays open and no profile is added.
        d.name("   ")
        d.press(BUTTON_POSITIVE)
        assertEquals("Enter a name.", toast())
        assertTrue(d.isShowing)
        assertEquals(1, Prefs.profiles(app).size)

        d.name("Ann")
        // The third colour swatch gives PROFILE_COLORS[2], which is checked on the saved profile
        // below.
        d.findViewById<LinearLayout>(R.id.new_profile_colors)!!.getChildAt(2).performClick()
        d.press(BUTTON_POSITIVE)
        assertFalse(d.isShowing)
        assertEquals("\"Ann\" created.", toast())
        assertEquals(listOf("Main", "Ann", "Add profile"), a.names())
        // The new profile is stored after Main, at index 1.
        val ann = Prefs.profiles(app)[1]
        assertEquals(Prefs.PROFILE_COLORS[2], ann.color)
        assertFalse(ann.isKids)
    }

    @Test fun kidsProfileWithoutPinSetsThePinFirst() {
        val a = picker()
        a.tile(1).performClick(); idle()
        val create = dialog()
        // Choosing Kids with no PIN stored opens a PIN dialog on top; dialog() then returns that
        // one, while the create dialog stays open until a PIN is saved.
        create.name("Kid", true)
        create.press(BUTTON_POSITIVE)
        val pin = dialog()
        // A two-digit PIN and two entries that differ are each refused with their own toast,
        // storing neither a PIN nor the profile.
        for ((first, second, msg) in listOf(Triple("12", "12", "Enter a 4-digit PIN."), Triple("1234", "1243", "PINs do not match."))) {
            pin.type(first, second)
            pin.press(BUTTON_POSITIVE)
            assertEquals(msg, toast())
            assertFalse(Prefs.hasPin(app))
            assertEquals(1, Prefs.profiles(app).size)
        }
        // Matching entries store the PIN, close the create dialog and add the profile as Kids.
        pin.type("1234", "1234")
        pin.press(BUTTON_POSITIVE)
        assertTrue(Prefs.checkPin(app, "1234"))
        assertFalse(create.isShowing)
        assertEquals("\"Kid\" created.", toast())
        assertTrue(Prefs.profiles(app)[1].isKids)

        // With a PIN stored, the next Kids profile is created at once.
        a.tile(2).performClick(); idle()
        val again = dialog()
        again.name("Tot", true)
        again.press(BUTTON_POSITIVE)
        assertEquals(listOf("Main", "Kid", "Tot", "Add profile"), a.names())
    }

    @Test fun deletesAProfileButNeverTheLast() {
        Prefs.ensureDefaultProfile(app)
        Prefs.addProfile(app, "Ann", Prefs.PROFILE_COLORS[1], false)
        val a = picker()
        // A long press opens a confirmation, and confirming deletes Ann.
        a.tile(1).performLongClick(); idle()
        dialog().press(BUTTON_POSITIVE)
        assertEquals("Profile deleted.", toast())
        assertEquals(listOf("Main", "Add profile"), a.names())

        // Main is now the only profile, so confirming only shows a refusal.
        a.tile(0).performLongClick(); idle()
        dialog().press(BUTTON_POSITIVE)
        assertEquals("You need at least one profile.", toast())
        assertEquals(listOf("Main", "Add profile"), a.names())
    }

    @Test fun deletingAnAdultProfileFromKidsAsksThePin() {
        Prefs.ensureDefaultProfile(app)
        Prefs.setActiveProfile(app, Prefs.addProfile(app, "Kid", Prefs.PROFILE_COLORS[1], true).id)
        Prefs.setPin(app, "1234")
        val a = picker()
        // With a Kids profile active, long-pressing the adult Main asks for the PIN first;
        // cancelling leaves every profile in place.
        a.tile(0).performLongClick(); idle()
        dialog().press(BUTTON_NEGATIVE)
        assertEquals(listOf("Main", "Kid", "Add profile"), a.names())

        a.tile(0).performLongClick(); idle()
        // The PIN dialog comes first and the delete confirmation second, so the two positive
        // presses go to different dialogs.
        dialog().type("1234")
        dialog().press(BUTTON_POSITIVE)
        dialog().press(BUTTON_POSITIVE)
        assertEquals(listOf("Kid", "Add profile"), a.names())
    }

    @Test fun leavingAKidsProfileAsksThePin() {
        Prefs.ensureDefaultProfile(app)
        val kid = Prefs.addProfile(app, "Kid", Prefs.PROFILE_COLORS[1], true)
        Prefs.addProfile(app, "Tot", Prefs.PROFILE_COLORS[2], true)
        Prefs.setActiveProfile(app, kid.id)
        Prefs.setPin(app, "1234")
        val a = picker()

        // Picking the adult Main while Kid is active opens a PIN dialog.
        a.tile(0).performClick(); idle()
        val d = dialog()
        d.type("9999")
        // A wrong PIN keeps the dialog open for another try; cancelling after that stays in Kid
        // and starts nothing.
        d.press(BUTTON_POSITIVE)
        assertEquals("Wrong PIN — try again.", toast())
        assertTrue(d.isShowing)
        d.press(BUTTON_NEGATIVE)
        assertEquals("Wrong PIN — still in the Kids profile.", toast())
        assertNull(a.started())
        assertEquals(kid.id, Prefs.activeProfileId(app))

        a.tile(0).performClick(); idle()
        // The right PIN starts MainActivity and makes main the active profile.
        dialog().type("1234")
        dialog().press(BUTTON_POSITIVE)
        assertEquals(MainActivity::class.java.name, a.started()!!.first)
        assertEquals("main", Prefs.activeProfileId(app))

        // Kids to Kids needs no PIN.
        Prefs.setActiveProfile(app, kid.id)
        val b = picker()
        // Tile 2 is Tot, another Kids profile, so MainActivity starts with no PIN dialog first.
        b.tile(2).performClick(); idle()
        assertEquals(MainActivity::class.java.name, b.started()!!.first)
    }

    @Test fun switchingFromMyListAndSettingsOpensThePicker() {
        // Both entry points must start the same picker intent, built with true.
        val expected = ProfilePickerActivity.intent(app, true).sig()
        val main = startMain()
        main.tap(R.id.nav_mylist)
        main.tap(R.id.switch_profile_button_mylist)
        assertEquals(expected, main.started())

        main.tap(R.id.nav_home)
        main.tap(R.id.settings_button)
        // Settings is built from the intent that MainActivity started, taken from its shadow's
        // queue of started activities.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settings.tap(R.id.switch_profile_button)
        assertEquals(expected, settings.started())

        // Back from a switching picker returns to the app.
        val p = picker(ProfilePickerActivity.intent(app, true))
        p.onBackPressed()
        assertEquals(MainActivity::class.java.name, p.started()!!.first)
    }
}
