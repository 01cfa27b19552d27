/*
 * Hosts three panels, one each for the watchlist, watch history and downloads, and shows one at a
 * time. `showTab` records the chosen tab, swaps panel visibility and restyles the chips. `refresh`
 * rebuilds all three adapters from the stores and hides titles that are not kids-safe while Kids
 * mode is on. `refreshRunnable` and `refreshHandler` keep redrawing the downloads panel while it
 * is shown. The shared `tab` field decides whether that polling continues, and `onPause` and
 * `onResume` stop and restart it.
 */
package top.showbox.app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import top.showbox.app.MainActivity
import top.showbox.app.R
import top.showbox.app.data.CatalogueStore
import top.showbox.app.data.DownloadsStore
import top.showbox.app.data.Prefs

/**
 * The Library tab — My List, Watch History and Downloads as three panels
 * switched by a chip bar. The panels are re-read on every resume, so
 * starring a title, finishing an episode or saving a download elsewhere is
 * reflected when you come back.
 */
class MyListFragment : Fragment() {

    companion object {
        private const val ARG_TAB = "tab"
        const val TAB_MYLIST = 0
        const val TAB_HISTORY = 1
        const val TAB_DOWNLOADS = 2

        /**
         * Any value other than `TAB_HISTORY` or `TAB_DOWNLOADS` opens on My List, because
         * `onCreate` maps it there.
         */
        fun newInstance(initialTab: Int) =
            MyListFragment().apply {
                arguments = Bundle().apply { putInt(ARG_TAB, initialTab) }
            }
    }

    private enum class Tab { MYLIST, HISTORY, DOWNLOADS }

    private lateinit var watchlistAdapter: PosterAdapter
    private lateinit var historyAdapter: HistoryAdapter
    private lateinit var downloadsAdapter: DownloadsAdapter
    private var tab = Tab.MYLIST

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `getInt` on null arguments yields null, and an unknown number falls through too, so both
        // cases land on `Tab.MYLIST`.
        tab = when (arguments?.getInt(ARG_TAB, TAB_MYLIST)) {
            TAB_HISTORY -> Tab.HISTORY
            TAB_DOWNLOADS -> Tab.DOWNLOADS
            else -> Tab.MYLIST
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_mylist, container, false)

        val grid = v.findViewById<RecyclerView>(R.id.mylist_grid)
        // The watchlist is a grid of three posters per row. The adapter uses the grid item layout
        // to match.
        grid.layoutManager = GridLayoutManager(requireContext(), 3)
        watchlistAdapter = PosterAdapter(emptyList(), { title ->
            startActivity(DetailActivity.intent(requireContext(), title.key))
        }, grid = true)
        grid.adapter = watchlistAdapter

        val list = v.findViewById<RecyclerView>(R.id.history_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        // A history row reopens the exact season and episode it recorded. Removal identifies the
        // entry by title key plus its `watchedAt` time, then re-reads every panel so the list and
        // the empty message update together.
        historyAdapter = HistoryAdapter(
            emptyList(),
            onClick = { title, entry ->
                startActivity(WatchActivity.intent(requireContext(), title.key, entry.season, entry.episode))
            },
            onRemove = { title, entry ->
                Prefs.removeHistory(requireContext(), title.key, entry.watchedAt)
                refresh()
            },
        )
        list.adapter = historyAdapter

        val downloadsList = v.findViewById<RecyclerView>(R.id.downloads_list)
        downloadsList.layoutManager = LinearLayoutManager(requireContext())
        downloadsAdapter = DownloadsAdapter(
            emptyList(),
            onClick = { record ->
                try {
                    /**
                     * Any exception thrown while building or starting the player intent becomes a
                     * long toast instead of ending the fragment.
                     */
                    startActivity(OfflinePlayerActivity.intent(requireContext(), record.id))
                } catch (e: Exception) {
                    Toast.makeText(
                        requireContext(),
                        "This download can't be opened — it may be damaged. Delete it and download it again.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            },
            onRemove = { record ->
                DownloadsStore.remove(requireContext(), record.id)
                refresh()
                Toast.makeText(requireContext(), "Download deleted", Toast.LENGTH_SHORT).show()
            },
        )
        downloadsList.adapter = downloadsAdapter

        // When the host activity is not a `MainActivity`, the cast yields null and the click does
        // nothing.
        v.findViewById<Button>(R.id.switch_profile_button_mylist).setOnClickListener {
            (activity as? MainActivity)?.switchProfile()
        }
        v.findViewById<Button>(R.id.clear_history_button).setOnClickListener {
            // Clearing history is followed by `refresh`, so the history empty message appears
            // straight away.
            Prefs.clearHistory(requireContext())
            refresh()
            Toast.makeText(requireContext(), "History cleared", Toast.LENGTH_SHORT).show()
        }
        v.findViewById<Button>(R.id.tab_mylist_btn).setOnClickListener { showTab(Tab.MYLIST) }
        v.findViewById<Button>(R.id.tab_history_btn).setOnClickListener { showTab(Tab.HISTORY) }
        v.findViewById<Button>(R.id.tab_downloads_btn).setOnClickListener { showTab(Tab.DOWNLOADS) }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tab can only be applied here, because `showTab` returns early while `view` is still
        // null, as it is during `onCreate`.
        showTab(tab)
    }

    override fun onResume() {
        super.onResume()
        // Running `refresh` on every resume picks up changes made in other screens while this one
        // was paused.
        refresh()
        // Polling stopped in onPause starts again; onViewCreated's first tick is replaced, not doubled.
        if (tab == Tab.DOWNLOADS) {
            refreshHandler.removeCallbacks(refreshRunnable)
            refreshHandler.postDelayed(refreshRunnable, 1000)
        }
    }

    /** Refreshes the downloads panel once a second while the Downloads tab is
     *  shown and any download is still downloading or resolving. The loop
     *  stops on its own once none is. */
    private val refreshHandler = Handler(Looper.getMainLooper())
    private val refreshRunnable = object : Runnable {
        override fun run() {
            // A posted tick can outlive the tab or the attachment. The check stops it from reading
            // the store or calling `requireContext` when the fragment is not added. For example,
            // with one record "done" and one "downloading", the tick reposts itself; once both are
            // "done", the loop ends.
            if (tab == Tab.DOWNLOADS && isAdded) {
                refreshDownloads()
                val anyActive = DownloadsStore.all(requireContext())
                    .any { it.state == "downloading" || it.state == "resolving" }
                if (anyActive) refreshHandler.postDelayed(this, 1000)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while the fragment is not in the foreground; onResume starts it again.
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    private fun showTab(newTab: Tab) {
        // The tab is stored before the view check, so a call made before the view exists still
        // takes effect in `onViewCreated`.
        tab = newTab
        val v = view ?: return
        v.findViewById<View>(R.id.mylist_container).visibility =
            if (newTab == Tab.MYLIST) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.history_container).visibility =
            if (newTab == Tab.HISTORY) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.downloads_container).visibility =
            if (newTab == Tab.DOWNLOADS) View.VISIBLE else View.GONE

        // Highlight the chip of the selected tab, reset the others.
        mapOf(
            Tab.MYLIST to R.id.tab_mylist_btn,
            Tab.HISTORY to R.id.tab_history_btn,
            Tab.DOWNLOADS to R.id.tab_downloads_btn,
        ).forEach { (key, id) ->
            val chip = v.findViewById<Button>(id)
            chip.setBackgroundResource(if (key == newTab) R.drawable.chip_selected else R.drawable.chip_normal)
            // Every chip gets the same text colour. Only the background marks the selection.
            chip.setTextColor(requireContext().getColor(R.color.text_primary))
        }

        // The downloads panel is drawn immediately, and polling then continues from one second
        // later. Leaving the tab cancels any pending tick.
        if (newTab == Tab.DOWNLOADS) {
            refreshDownloads()
            refreshHandler.postDelayed(refreshRunnable, 1000)
        } else {
            refreshHandler.removeCallbacks(refreshRunnable)
        }
    }

    private fun refresh() {
        val ctx = requireContext()
        // Kids mode is read once here and applied to the watchlist and the history.
        // `refreshDownloads` reads it again itself.
        val kids = Prefs.isKidsMode(ctx)

        // Watchlist keys that the catalogue cannot resolve are dropped. With three keys, one
        // unknown and one not kids-safe, Kids mode shows one poster.
        val watched = Prefs.watchlist(ctx)
            .mapNotNull { CatalogueStore.title(it) }
            .filter { !kids || CatalogueStore.isKidsSafe(it) }
        watchlistAdapter.update(watched)

        // Each entry is paired with its resolved title, keeping the order that `Prefs.history`
        // returns. Entries whose title is unknown are dropped.
        val historyRows = Prefs.history(ctx)
            .mapNotNull { e -> CatalogueStore.title(e.key)?.let { t -> t to e } }
            .filter { (t, _) -> !kids || CatalogueStore.isKidsSafe(t) }
        historyAdapter.update(historyRows)

        refreshDownloads()

        // Empty-state messages are re-evaluated on every refresh, whichever
        // panel is showing, so switching tabs later never shows a stale one.
        setVisible(R.id.mylist_empty, visible = watched.isEmpty())
        setVisible(R.id.history_empty, visible = historyRows.isEmpty())
    }

    private fun refreshDownloads() {
        // The runnable calls this too, so it returns early once the fragment is detached.
        if (!isAdded) return
        val ctx = requireContext()
        val all = DownloadsStore.all(ctx)
        val visible = if (Prefs.isKidsMode(ctx)) {
            // In Kids mode, a download whose key is not in the catalogue is hidden, because `?:
            // false` treats it as not kids-safe. Outside Kids mode every record is listed.
            all.filter { rec -> CatalogueStore.title(rec.key)?.let(CatalogueStore::isKidsSafe) ?: false }
        } else {
            all
        }
        downloadsAdapter.update(visible)
        setVisible(R.id.downloads_empty, visible = visible.isEmpty())
    }

    private fun setVisible(id: Int, visible: Boolean) {
        // This does nothing when the view is gone or the id is not in the layout.
        view?.findViewById<View>(id)?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
