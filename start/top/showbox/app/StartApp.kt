/*
 * Starts a StubServer and points the TMDB base property at it. It finds the launcher activity from
 * the package manager's launch intent, then moves through screens with next(), which builds each
 * activity from the intent the previous one started. show() lays the decor view out at 360×740 px,
 * matching the 360dp-wide mdpi qualifier, then idles the looper, prints the visible texts and
 * draws the view into a PNG. The finally block stops the server and clears the property even if a
 * step throws.
 */
package top.showbox.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import top.showbox.stubs.StubServer

/**
 * The app's start on this machine (`mvn -B -Pstart test`): Robolectric hosts the app, the TMDB and
 * stream-host stand-ins run on a loopback port, and TmdbClient points at them. It goes the way a
 * person would (the launcher's profile picker, pick "Main", Home, Settings' TMDB refresh, Home again,
 * a title's screen) and writes what each screen shows: its visible texts to the console and a PNG
 * into target/screens/. It asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Created when JUnit builds the instance. mkdirs() does nothing if the folder is already
     * there.
     */
    private val out = File("target/screens").apply { mkdirs() }

    @Test
    fun run() {
        val stubs = StubServer.start()
        System.setProperty("showbox.tmdb.base", stubs.tmdbBase)
        println("Stand-ins: TMDB ${stubs.tmdbBase}, stream host ${stubs.streamBase}")
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // The launcher class is named only in the manifest, so it is loaded by name, and
            // asSubclass throws if it is not an Activity.
            val picker = Robolectric.buildActivity(Activity::class.java.classLoader!!
                .loadClass(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
            show("1-profile-picker", picker)

            val grid = picker.findViewById<RecyclerView>(R.id.profiles_grid)
            // The grid must be laid out before view holders exist. The profile search throws
            // NoSuchElementException if no profile is named "Main".
            layOut(grid)
            (0 until grid.adapter!!.itemCount).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }
                .first { it.findViewById<TextView>(R.id.profile_name).text == "Main" }.performClick()
            val main = next(picker)
            show("2-home", main)

            main.findViewById<View>(R.id.settings_button).performClick()
            val settings = next(main)
            show("3-settings", settings)
            settings.findViewById<View>(R.id.refresh_button).performClick()
            // Waits up to 20 s for the button to come back. Unlike waitUntil, settle returns
            // quietly on timeout, so the screenshot is taken anyway.
            settle { settings.findViewById<TextView>(R.id.refresh_button).isEnabled }
            show("4-settings-refreshed", settings)

            (main as MainActivity).selectTab(0)
            // The condition is always false, so this runs the full 3000 ms, giving background
            // loads time to post their results.
            settle(3000) { false }
            show("5-home-from-tmdb", main)

            main.findViewById<View>(R.id.hero_image).performClick()
            val detail = next(main)
            settle(3000) { false }
            show("6-title", detail)
        } finally {
            stubs.stop()
            System.clearProperty("showbox.tmdb.base")
        }
    }

    /** The next activity [from] started, created and resumed the way the system would. */
    private fun next(from: Activity): Activity {
        val intent: Intent = shadowOf(from).nextStartedActivity
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // Every new screen gets 1.5 s of looper running before it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get().also { settle(1500) { false } }
    }

    /** Runs the main looper until [done] or [ms] pass (background threads post back to it). */
    private fun settle(ms: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Idles first and checks afterwards, so work posted by the last background result has
            // run before done() is read.
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun layOut(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(740, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 360, 740)
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        layOut(root)
        ShadowLooper.idleMainLooper()
        println("\n== $name (${activity.javaClass.simpleName}) ==")
        texts(root).forEach { println("  $it") }
        // The bitmap size comes from the layout just done. NATIVE graphics mode makes draw()
        // produce real pixels.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // Android ignores the quality argument for PNG, a lossless format.
        File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(v: View): List<String> = when {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees print
        // nothing.
        !v.isShown -> emptyList()
        // Null or blank texts are dropped, and the rest are trimmed.
        v is TextView -> listOfNotNull(v.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
