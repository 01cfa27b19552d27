package top.showbox.app

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.showbox.app.ui.ProfilePickerActivity

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun pickerOpensHome() {
        val a = Robolectric.buildActivity(ProfilePickerActivity::class.java).setup().get()
        val grid = a.findViewById<RecyclerView>(R.id.profiles_grid)
        grid.measure(0, 0); grid.layout(0, 0, 1000, 1000)
        val first = grid.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Main", first.findViewById<TextView>(R.id.profile_name).text.toString())
        first.performClick()
        val next = shadowOf(a).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val hero = main.findViewById<TextView>(R.id.hero_title)
        println("HERO=" + hero.text)
    }
}
