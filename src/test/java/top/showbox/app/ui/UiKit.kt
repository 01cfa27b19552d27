/*
 * Shared helpers for the Robolectric screen tests. UiRule resets catalogue state and the TMDB base
 * address around each test. The top-level functions tap, read texts, reach list items, toasts and
 * dialogs, and run the main looper. Most actions call idle() afterwards, so work they post to the
 * main looper has run before the test reads the screen. waitUntil also sleeps between rounds,
 * giving background threads time to post their results.
 */
package top.showbox.app.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import top.showbox.app.MainActivity
import top.showbox.app.emptyCatalogue
import top.showbox.app.data.CatalogueStore

// Shared steps for the screen tests: a person's taps and reads, and a fresh bundled catalogue per test.

val app get() = RuntimeEnvironment.getApplication()

/** Empties CatalogueStore so MainActivity loads the bundled catalogue anew; TMDB points at a closed port. */
class UiRule : ExternalResource() {
    override fun before() = reset()

    /** Also stands for a restart of the app's process. */
    fun reset() {
        emptyCatalogue()
        // Binds a free port and closes it at once, so TMDB calls go to a port with nothing
        // listening and fail rather than reaching any server.
        val port = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("showbox.tmdb.base", "http://localhost:$port/3")
    }
    // kidsMode is cleared here because tests can switch it on and it would otherwise carry into
    // the next test.
    override fun after() { System.clearProperty("showbox.tmdb.base"); CatalogueStore.kidsMode = false }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets [seconds] pass on the main looper's clock. */
fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))

/** Starts the app's main screen with the notification permission already granted (no permission screen). */
fun startMain(intent: Intent? = null): MainActivity {
    // Granted before the activity is built, so its start-up sees the permission as already held.
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    // idle() runs the work setup posted, such as loading the bundled catalogue, before the
    // activity is returned.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
}

fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); idle() }

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun Activity.rv(id: Int): RecyclerView = findViewById(id)

/** The item view at [i], after laying the list out on a phone-sized screen. */
fun RecyclerView.at(i: Int): View {
    // Scrolling and then an exact 1080×1920 measure and layout make the RecyclerView bind holders
    // around position i. Without a layout pass, findViewHolderForAdapterPosition gives null and
    // the !! throws.
    scrollToPosition(i)
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

fun RecyclerView.count() = adapter!!.itemCount

/**
 * Lays the list out again for every index, so items beyond the first screen are bound before their
 * text is read.
 */
fun RecyclerView.texts(id: Int) = (0 until count()).map { at(it).findViewById<TextView>(id).text.toString() }

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/**
 * Throws if no dialog has been shown or if the latest one is not an androidx AlertDialog.
 */
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }

/** Types [values] into the dialog's EditTexts, in order. */
fun Dialog.type(vararg values: String) {
    val out = mutableListOf<EditText>()
    // Depth-first walk from the decor view, collecting EditTexts in tree order. Passing more
    // values than there are fields throws IndexOutOfBoundsException.
    fun walk(v: View) { if (v is EditText) out += v else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
    walk(window!!.decorView)
    values.forEachIndexed { i, s -> out[i].setText(s) }
}

/** Component and extras of the activity [this] started last, comparable with an expected intent's. */
fun Activity.started() = shadowOf(this).nextStartedActivity?.sig()

/**
 * Extras are sorted by key, so two intents compare equal whatever order their extras were put in.
 * The result is null when there are no extras, and it throws for an intent without a component.
 */
fun Intent.sig() = component!!.className to extras?.let { b -> b.keySet().sorted().map { it to b.get(it) } }

/** Polls [done] for up to 20 s, letting posted UI work run. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    // The deadline is wall-clock time, not looper time. check() throws
    // IllegalStateException("timed out") once it passes.
    while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; idle(); Thread.sleep(20) }
}
