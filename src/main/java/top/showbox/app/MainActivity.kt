/*
 * Hosts the app's shell. On creation it makes sure a default profile exists, loads the catalogue,
 * raises new-title and reminder notifications, and starts refresh and download housekeeping. It
 * then wires four bottom nav views to selectTab. selectTab and openBrowse swap the fragment in
 * fragment_container and set currentTab, which updateNavState reads to highlight one nav item.
 * currentTab is saved and restored across recreation, so the highlight survives even though the
 * fragment manager restores the fragment itself.
 */
package top.showbox.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import top.showbox.app.data.AppDownloadManager
import top.showbox.app.data.AppNotifications
import top.showbox.app.data.AutoDownloads
import top.showbox.app.data.CatalogueStore
import top.showbox.app.data.Prefs
import top.showbox.app.data.RefreshScheduler
import top.showbox.app.ui.BrowseFragment
import top.showbox.app.ui.HomeFragment
import top.showbox.app.ui.MyListFragment
import top.showbox.app.ui.ProfilePickerActivity
import top.showbox.app.ui.SearchFragment

class MainActivity : AppCompatActivity() {

    /**
     * Nav index 0..3 in the order Home, Search, Downloads, My List. It is -1 while a browse screen
     * is shown, so no nav item is highlighted.
     */
    private var currentTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.ensureDefaultProfile(this)
        setContentView(R.layout.activity_main)

        // The catalogue is loaded before checkNewTitles runs, so new titles and released reminders
        // are judged against loaded data rather than an empty store.
        CatalogueStore.load(this)
        CatalogueStore.kidsMode = Prefs.isKidsMode(this)
        checkNewTitles()
        askNotificationPermission()
        RefreshScheduler.schedulePeriodic(this)
        RefreshScheduler.refreshIfStale(this, true) {
            // The refresh callback is moved onto the UI thread before it touches notifications or
            // fragments.
            runOnUiThread {
                checkNewTitles()
                // Home is rebuilt only if it is the tab on screen, so a user on another tab is not
                // pulled back to Home.
                if (currentTab == 0) selectTab(0)
            }
        }
        AppDownloadManager.cleanupStaleRecords(this)
        AutoDownloads.maybeDownloadsForYou(this)

        val navItems = listOf(
            findViewById<LinearLayout>(R.id.nav_home),
            findViewById<LinearLayout>(R.id.nav_search),
            findViewById<LinearLayout>(R.id.nav_downloads),
            findViewById<LinearLayout>(R.id.nav_mylist)
        )
        // Each click passes its list position to selectTab, so this order must match selectTab's
        // when branches and updateNavState's list.
        navItems.forEachIndexed { index, view -> view.setOnClickListener { selectTab(index) } }

        // Only on first creation; otherwise the fragment manager restores the shown fragment and
        // the saved tab is taken back.
        if (savedInstanceState == null) selectTab(0)
        else { currentTab = savedInstanceState.getInt("current_tab"); updateNavState() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("current_tab", currentTab)
    }

    /**
     * Compares the stored set of seen keys with the current catalogue, then stores the current
     * keys as seen. An empty seen set (first run) raises no new-title notice, so the whole
     * catalogue is not reported as new. Only the first five new titles are passed on, so the text
     * counts at most four more. Any exception skips the remaining steps, including saving the
     * keys, so the next call retries against the old set.
     */
    private fun checkNewTitles() {
        try {
            val seen = Prefs.seenCatalogueKeys(this)
            val all = CatalogueStore.allTitles
            val allKeys = all.map { it.key }.toSet()

            if (seen.isNotEmpty()) {
                val newKeys = CatalogueStore.newKeysSince(seen)
                if (newKeys.isNotEmpty()) {
                    AppNotifications.notifyNewTitles(this, newKeys.take(5))
                }
            }

            val reminders = Prefs.reminders(this)
            for (r in reminders) {
                // The key is built in the same type:id form that CatalogueStore.title looks up.
                val key = "${r.type}:${r.id}"
                // It fires once the title is in the catalogue and released, not while it is still coming.
                if (CatalogueStore.title(key)?.let(CatalogueStore::isReleased) == true) {
                    AppNotifications.notifyReminder(this, r)
                    // Removing the reminder right after posting makes each reminder fire once.
                    Prefs.removeReminder(this, r.type, r.id)
                }
            }

            Prefs.setSeenCatalogueKeys(this, allKeys)
        } catch (e: Exception) {
        }
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions
        // return early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (Prefs.notifPermAsked(this)) return
        // The flag is stored before the request, so the prompt is shown at most once, whatever the
        // user answers.
        Prefs.setNotifPermAsked(this)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
    }

    fun switchProfile() {
        startActivity(ProfilePickerActivity.intent(this, true))
    }

    /**
     * Index order must match the nav views in onCreate and updateNavState. Tabs 2 and 3 both use
     * MyListFragment, with TAB_DOWNLOADS and TAB_MYLIST.
     */
    fun selectTab(index: Int) {
        currentTab = index
        val fragment: Fragment = when (index) {
            0 -> HomeFragment()
            1 -> SearchFragment()
            2 -> MyListFragment.newInstance(MyListFragment.TAB_DOWNLOADS)
            else -> MyListFragment.newInstance(MyListFragment.TAB_MYLIST)
        }
        // The background refresh may land after the state is saved; Home is redrawn all the same.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commitAllowingStateLoss()
        updateNavState()
    }

    fun openBrowse(mode: String) {
        // -1 matches none of the nav indexes, so updateNavState dims every item. Plain commit is
        // used here, so this must be called before state is saved.
        currentTab = -1
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, BrowseFragment.newInstance(mode))
            .commit()
        updateNavState()
    }

    private fun updateNavState() {
        val items = listOf(
            R.id.nav_home to R.id.nav_home_label,
            R.id.nav_search to R.id.nav_search_label,
            R.id.nav_downloads to R.id.nav_downloads_label,
            R.id.nav_mylist to R.id.nav_mylist_label
        )
        items.forEachIndexed { i, (iconId, labelId) ->
            val icon = findViewById<android.view.View>(iconId)
            val label = findViewById<TextView>(labelId)
            val active = i == currentTab
            // The active item is drawn at full alpha with the accent colour. The others are drawn
            // at 0.55 alpha with muted text.
            icon.alpha = if (active) 1f else 0.55f
            label.setTextColor(getColor(if (active) R.color.accent else R.color.text_muted))
        }
    }
}
