/*
 * Builds the home screen in onCreateView by inflating the layout, wiring navigation buttons to
 * MainActivity and filling horizontal RecyclerView rows from CatalogueStore, Prefs and
 * Recommendations. The hero banner shows one entry of heroList at a time through showHero, which
 * rebinds the image, text and click targets to that title. onResume posts a main-looper runnable
 * that advances the banner every 6000 ms, and onPause removes it. refreshContinue rebuilds
 * Continue Watching on creation, on each resume and after an entry is removed. Coming Soon is
 * filled from CatalogueStore first, then again when a background fetch calls back.
 */
package top.showbox.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import top.showbox.app.MainActivity
import top.showbox.app.R
import top.showbox.app.data.CatalogueStore
import top.showbox.app.data.Prefs
import top.showbox.app.data.Recommendations
import top.showbox.app.data.Reminder
import top.showbox.app.data.Title

/** Home screen: hero banner, Continue Watching and themed rows.
 *  Uses a warm theme under Kids Mode. */
class HomeFragment : Fragment() {

    /**
     * Bound to the main looper so the rotation runnable runs on the UI thread, where it may touch
     * the hero views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held so onPause can remove the exact runnable that onResume posted.
     */
    private var heroRunnable: Runnable? = null
    private var heroList = listOf<Title>()
    /**
     * Last shown position, already reduced modulo heroList.size by showHero; rotation passes
     * heroIndex + 1 and lets showHero wrap it.
     */
    private var heroIndex = 0
    /**
     * These hero views are assigned in onCreateView before showHero(0), so showHero must not run
     * earlier.
     */
    private lateinit var heroImage: ImageView
    private lateinit var heroTitle: TextView
    private lateinit var heroMeta: TextView
    private lateinit var heroPlay: Button
    private lateinit var heroMylist: Button
    /**
     * Created in onCreateView before the first refreshContinue; onResume also relies on it being
     * initialised.
     */
    private lateinit var continueAdapter: ContinueAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        val ctx = requireContext()

        // Kids Mode: warm background, kids badge, no settings button.
        if (Prefs.isKidsMode(ctx)) {
            root.setBackgroundColor(0xFFFFF3E0.toInt())
            root.findViewById<View>(R.id.kids_badge).visibility = View.VISIBLE
            root.findViewById<View>(R.id.settings_button).visibility = View.GONE
            ((root as ViewGroup).getChildAt(0) as? ViewGroup)?.let { col ->
                for (i in 0 until col.childCount) {
                    // Only direct TextView children of the root's first child get the dark text;
                    // deeper nested text keeps its colour.
                    val c = col.getChildAt(i)
                    if (c is TextView) c.setTextColor(0xFF1A1A1A.toInt())
                }
            }
        }

        // The listener is set even when Kids Mode has hidden this button.
        root.findViewById<ImageButton>(R.id.settings_button).setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }
        root.findViewById<ImageButton>(R.id.home_search_button).setOnClickListener {
            (requireActivity() as MainActivity).selectTab(1)
        }
        // The cast throws ClassCastException unless the host activity is MainActivity; the chips
        // and search button depend on it.
        val main = requireActivity() as MainActivity
        root.findViewById<Button>(R.id.chip_movies).setOnClickListener { main.openBrowse("movies") }
        root.findViewById<Button>(R.id.chip_tv).setOnClickListener { main.openBrowse("tv") }
        root.findViewById<Button>(R.id.chip_anime).setOnClickListener { main.openBrowse("anime") }

        // Play something: picks a random title and resumes its saved episode if it's a TV show.
        root.findViewById<Button>(R.id.play_something_btn).setOnClickListener {
            // Null means Recommendations had nothing to offer, so a toast is shown and nothing
            // starts.
            val pick = Recommendations.pickRandom(requireContext())
            if (pick == null) {
                Toast.makeText(requireContext(), "Nothing to play yet.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            Toast.makeText(requireContext(), "Playing: ${pick.title}", Toast.LENGTH_SHORT).show()
            val cw = Prefs.continueWatching(requireContext())
                .firstOrNull { it.key == pick.key }
            // Resumes only for a TV title with a saved entry under the same key. A movie, or a
            // show with no saved progress, starts at season 1, episode 1.
            if (pick.isTv && cw != null) {
                startActivity(WatchActivity.intent(requireContext(), pick.key, cw.season, cw.episode))
            } else {
                startActivity(WatchActivity.intent(requireContext(), pick.key, 1, 1))
            }
        }

        // --- Hero banner ---
        heroImage = root.findViewById(R.id.hero_image)
        heroTitle = root.findViewById(R.id.hero_title)
        heroMeta = root.findViewById(R.id.hero_meta)
        heroPlay = root.findViewById(R.id.hero_play)
        heroMylist = root.findViewById(R.id.hero_mylist)

        // --- Continue Watching ---
        val contRow = root.findViewById<RecyclerView>(R.id.continue_row_home)
        contRow.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // The first callback plays the entry's saved season and episode. The second deletes the
        // entry from Prefs, then redraws the row so it disappears at once.
        continueAdapter = ContinueAdapter(emptyList(),
            { title, entry ->
                startActivity(WatchActivity.intent(requireContext(), title.key, entry.season, entry.episode))
            },
            { title ->
                Prefs.removeContinueWatching(requireContext(), title.key)
                refreshContinue()
            })
        contRow.adapter = continueAdapter
        refreshContinue()

        // --- Rows ---
        val onClick: (Title) -> Unit = { title ->
            startActivity(DetailActivity.intent(requireContext(), title.key))
        }

        // Hero: falls back to the first five trending movies.
        heroList = CatalogueStore.hero().ifEmpty { CatalogueStore.trendingMovies().take(5) }
        // If both hero sources are empty, heroList is empty and showHero returns without touching
        // the banner views.
        showHero(0)

        // Top 10 row.
        val top10 = root.findViewById<RecyclerView>(R.id.top10_row)
        top10.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // take(10) keeps at most the first ten trending titles; a shorter list is shown as is.
        top10.adapter = Top10Adapter(CatalogueStore.row("trending").take(10), onClick)

        // Trending: Movies | TV toggle.
        val trendingRow = root.findViewById<RecyclerView>(R.id.trending_row)
        trendingRow.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        val trendingAdapter = PosterAdapter(emptyList(), onClick)
        trendingRow.adapter = trendingAdapter
        val trendMovies = root.findViewById<Button>(R.id.trending_movies_btn)
        val trendTv = root.findViewById<Button>(R.id.trending_tv_btn)
        // Swaps the adapter's data and moves the selected-chip background to the chosen button;
        // both buttons keep the same text colour.
        fun showTrending(movies: Boolean) {
            trendingAdapter.update(if (movies) CatalogueStore.trendingMovies() else CatalogueStore.trendingTv())
            trendMovies.setBackgroundResource(if (movies) R.drawable.chip_selected else R.drawable.chip_normal)
            trendTv.setBackgroundResource(if (movies) R.drawable.chip_normal else R.drawable.chip_selected)
            trendMovies.setTextColor(requireContext().getColor(R.color.text_primary))
            trendTv.setTextColor(requireContext().getColor(R.color.text_primary))
        }
        trendMovies.setOnClickListener { showTrending(true) }
        trendTv.setOnClickListener { showTrending(false) }
        // The Movies list is shown first.
        showTrending(true)

        // Themed rows (hidden when empty).
        bindRow(root, R.id.latest_row, CatalogueStore.row("latest_movies") + CatalogueStore.row("latest_tv"), onClick)
        bindRow(root, R.id.tv_row, CatalogueStore.row("popular_series"), onClick)
        // Anime is capped at 12 posters.
        bindRow(root, R.id.anime_row, CatalogueStore.anime().take(12), onClick)
        bindRow(root, R.id.kids_movies_row, CatalogueStore.row("kids_movies"), onClick)
        bindRow(root, R.id.kids_tv_row, CatalogueStore.row("kids_tv"), onClick)
        bindRow(root, R.id.usa_row, CatalogueStore.row("usa"), onClick)
        bindRow(root, R.id.uk_row, CatalogueStore.row("uk"), onClick)
        bindRow(root, R.id.canada_row, CatalogueStore.row("canada"), onClick)
        bindRow(root, R.id.australia_row, CatalogueStore.row("australia"), onClick)
        bindRow(root, R.id.sa_row, CatalogueStore.row("south_africa"), onClick)
        bindRow(root, R.id.tier_one_row, CatalogueStore.row("tier_one"), onClick)
        bindRow(root, R.id.french_row, CatalogueStore.row("french"), onClick)
        bindRow(root, R.id.german_row, CatalogueStore.row("german"), onClick)
        bindRow(root, R.id.spanish_row, CatalogueStore.row("spanish"), onClick)
        bindRow(root, R.id.italian_row, CatalogueStore.row("italian"), onClick)
        bindRow(root, R.id.portuguese_row, CatalogueStore.row("portuguese"), onClick)
        bindRow(root, R.id.dutch_row, CatalogueStore.row("dutch"), onClick)
        bindRow(root, R.id.ott_netflix_row, CatalogueStore.row("ott_netflix"), onClick)
        bindRow(root, R.id.ott_disney_row, CatalogueStore.row("ott_disney"), onClick)
        bindRow(root, R.id.ott_prime_row, CatalogueStore.row("ott_prime"), onClick)
        bindRow(root, R.id.ott_max_row, CatalogueStore.row("ott_max"), onClick)
        bindRow(root, R.id.ott_apple_row, CatalogueStore.row("ott_apple"), onClick)
        bindRow(root, R.id.ott_hulu_row, CatalogueStore.row("ott_hulu"), onClick)
        bindRow(root, R.id.ott_paramount_row, CatalogueStore.row("ott_paramount"), onClick)
        bindRow(root, R.id.ott_peacock_row, CatalogueStore.row("ott_peacock"), onClick)
        bindRow(root, R.id.ott_tubi_row, CatalogueStore.row("ott_tubi"), onClick)
        // The profile-based row goes through bindRow too, so it hides itself and its label when
        // empty.
        bindRow(root, R.id.because_row,
            Recommendations.forProfile(requireContext()), onClick)

        // Coming Soon: upcoming titles, refreshed in the background via TMDB.
        val comingRow = root.findViewById<RecyclerView>(R.id.coming_row)
        comingRow.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // Taps here open the reminder dialog instead of the detail screen.
        val comingAdapter = PosterAdapter(emptyList(), { t -> showComingSoonDialog(t) })
        comingRow.adapter = comingAdapter
        // This local function captures root, comingRow and comingAdapter, so the background
        // callback can call it after onCreateView has returned.
        fun refreshComingSoon() {
            val items = CatalogueStore.upcoming()
            comingAdapter.update(items)
            root.findViewById<View>(R.id.coming_header).visibility =
                if (items.isEmpty()) View.GONE else View.VISIBLE
            comingRow.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        }
        refreshComingSoon()
        // The fetch runs off the main thread. If the fragment is already detached when the thread
        // starts, it returns without fetching.
        Thread {
            val ctx2 = context ?: return@Thread
            CatalogueStore.fetchUpcoming(ctx2, Prefs.tmdbKey(ctx2)) {
                // The refresh runs on the UI thread, and only if the fragment is still added when
                // the callback fires.
                if (isAdded) requireActivity().runOnUiThread { refreshComingSoon() }
            }
        }.start()

        return root
    }

    /** Coming-soon tap: show release date + a "Remind me" toggle (persisted). */
    private fun showComingSoonDialog(t: Title) {
        val ctx = requireContext()
        // Reminders are looked up by the fixed type "movie" plus t.id, the same pair used to set
        // and remove them below.
        val already = Prefs.hasReminder(ctx, "movie", t.id)
        // Example: an empty releaseDate with rating 7.84 gives "Releases soon. TMDB ★ 7.8."; a
        // rating of 0 adds no rating part.
        val builder = AlertDialog.Builder(ctx)
            .setTitle(t.title)
            .setMessage(
                "Releases ${t.releaseDate.ifEmpty { "soon" }}." +
                    if (t.rating > 0) " TMDB ★ ${"%.1f".format(t.rating)}." else ""
            )
        // The label and the action are fixed by the already flag read when the dialog was built,
        // not when the button is pressed.
        builder.setPositiveButton(if (already) "Remove reminder" else "Remind Me") { _, _ ->
            if (already) {
                Prefs.removeReminder(ctx, "movie", t.id)
                Toast.makeText(ctx, "Reminder removed.", Toast.LENGTH_SHORT).show()
            } else {
                Prefs.setReminder(
                    ctx, Reminder("movie", t.id, t.title, t.releaseDate))
                Toast.makeText(ctx, "We'll tell you when ${t.title} arrives.", Toast.LENGTH_SHORT).show()
            }
        }.setNegativeButton("Close", null).show()
    }

    /**
     * Every row gets a layout manager and an adapter, even an empty one, so the RecyclerView is
     * always set up.
     */
    private fun bindRow(root: View, rowId: Int, items: List<Title>, onClick: (Title) -> Unit) {
        val rv = root.findViewById<RecyclerView>(rowId)
        rv.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        rv.adapter = PosterAdapter(items, onClick)
        if (items.isEmpty()) {
            // Hide the row and the header label just before it.
            val rowContainer = (rv.parent as? ViewGroup)
            if (rowContainer != null) {
                val idx = rowContainer.indexOfChild(rv)
                // The label is taken to be the sibling just before the row. When the row is the
                // first child (idx 0), no label is hidden.
                if (idx > 0) rowContainer.getChildAt(idx - 1).visibility = View.GONE
                // The row is hidden only when its parent is a ViewGroup.
                rv.visibility = View.GONE
            }
        }
    }

    private fun showHero(index: Int) {
        if (heroList.isEmpty()) return
        // The index wraps around: with five hero titles, index 5 becomes 0.
        heroIndex = index % heroList.size
        val t = heroList[heroIndex]
        val request = ImageRequest.Builder(heroImage.context)
            .data(t.headerImage)
            .target(heroImage)
            .crossfade(true)
            .placeholder(R.drawable.poster_placeholder)
            .error(R.drawable.poster_placeholder)
            .build()
        // The load is queued asynchronously; the placeholder shows while loading and if the load
        // fails.
        Coil.imageLoader(heroImage.context).enqueue(request)
        heroTitle.text = t.title
        // Example: a movie with year 2021 and rating 7.84 gives "2021  •  ★ 7.8  •  Movie". A show
        // with year 0 and rating 0 gives just "TV Series".
        heroMeta.text = buildString {
            if (t.year > 0) append(t.year)
            if (t.rating > 0) { if (isNotEmpty()) append("  •  "); append("★ ${"%.1f".format(t.rating)}") }
            if (isNotEmpty()) append("  •  ")
            append(if (t.isMovie) "Movie" else "TV Series")
        }
        // Listeners are replaced on each call, so they always act on the title currently shown.
        heroPlay.setOnClickListener {
            startActivity(WatchActivity.intent(requireContext(), t.key, 1, 1))
        }
        // My List toggle.
        fun refreshMylist() {
            heroMylist.text = if (Prefs.isInWatchlist(requireContext(), t.key))
                "✓ In My List" else "+ My List"
        }
        refreshMylist()
        heroMylist.setOnClickListener {
            // The returned flag picks the toast: true means the title was added.
            val added = Prefs.toggleWatchlist(requireContext(), t.key)
            refreshMylist()
            Toast.makeText(requireContext(), if (added) "Added to My List" else "Removed from My List", Toast.LENGTH_SHORT).show()
        }
        heroImage.setOnClickListener {
            startActivity(DetailActivity.intent(requireContext(), t.key))
        }
    }

    private fun refreshContinue() {
        // Entries whose key no longer resolves in CatalogueStore are dropped, not shown as blanks.
        val items = Prefs.continueWatching(requireContext()).mapNotNull { e ->
            CatalogueStore.title(e.key)?.let { it to e }
        }
        continueAdapter.update(items)
        // When called from onCreateView, view is still null, so only the adapter is updated. The
        // header and row visibility are set on later calls such as onResume.
        view?.findViewById<View>(R.id.continue_header)?.visibility =
            if (items.isEmpty()) View.GONE else View.VISIBLE
        view?.findViewById<View>(R.id.continue_row_home)?.visibility =
            if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        refreshContinue()
        // Auto-rotate the hero banner every 6s.
        heroRunnable = object : Runnable {
            override fun run() {
                // With one or no hero titles the runnable keeps rescheduling itself but leaves the
                // banner unchanged.
                if (heroList.size > 1) showHero(heroIndex + 1)
                handler.postDelayed(this, 6000)
            }
        }
        // The first rotation happens 6000 ms after resume. A new runnable is made on each resume,
        // replacing the stored reference.
        handler.postDelayed(heroRunnable!!, 6000)
    }

    override fun onPause() {
        super.onPause()
        // Removing the pending callback stops the rotation while paused; onResume posts a fresh
        // runnable.
        heroRunnable?.let { handler.removeCallbacks(it) }
    }
}
