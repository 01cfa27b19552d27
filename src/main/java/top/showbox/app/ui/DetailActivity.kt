/*
 * Builds a title's detail screen from the catalogue entry named in its intent and wires each
 * action to Prefs, WatchActivity or AppDownloadManager. onCreate fills in what is known at once.
 * One background thread then fetches details, providers and seasons and posts them back with
 * runOnUiThread. The seasons drive per-season episode loads through selectSeason, with shownSeason
 * and episodeAdapter as the state those callbacks and onResume share. Play and Download both take
 * their target from playTarget, so they act on the same episode.
 */
package top.showbox.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import top.showbox.app.R
import top.showbox.app.data.AppDownloadManager
import top.showbox.app.data.CatalogueStore
import top.showbox.app.data.DownloadEvent
import top.showbox.app.data.Prefs
import top.showbox.app.data.Season
import top.showbox.app.data.Title
import top.showbox.app.data.TmdbClient

/**
 * A title's screen: header image, meta line, overview, genres and where it streams, the Play, My
 * List, Download, rating and Trailer actions and, for a TV show, its seasons and episodes. The TMDB
 * parts are fetched off the main thread and stay empty when TMDB can't be reached.
 */
class DetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_KEY = "title_key"

        /**
         * The catalogue key is the only extra; everything else is looked up again from
         * CatalogueStore.
         */
        fun intent(context: Context, titleKey: String): Intent =
            Intent(context, DetailActivity::class.java).putExtra(EXTRA_KEY, titleKey)
    }

    private lateinit var title: Title
    /** Set only for a TV show; onResume refreshes its watched marks. */
    private var episodeAdapter: EpisodeAdapter? = null
    /** The season whose episodes the list shows; a late answer for another season is dropped. */
    private var shownSeason = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The catalogue must be loaded before title() can find the key.
        CatalogueStore.load(this)
        val t = CatalogueStore.title(intent.getStringExtra(EXTRA_KEY) ?: "")
        // An unknown key ends the screen before setContentView, so none of the view code below
        // runs.
        if (t == null) {
            Toast.makeText(this, "This title is no longer available.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        title = t
        setContentView(R.layout.activity_detail)
        findViewById<ImageView>(R.id.detail_back).setOnClickListener { finish() }

        val image = findViewById<ImageView>(R.id.detail_image)
        val request = ImageRequest.Builder(this)
            .data(t.headerImage)
            .target(image)
            .crossfade(true)
            .placeholder(R.drawable.poster_placeholder)
            .error(R.drawable.poster_placeholder)
            .build()
        // Coil loads asynchronously: the placeholder shows until the image arrives and stays if
        // loading fails.
        Coil.imageLoader(this).enqueue(request)
        findViewById<TextView>(R.id.detail_title).text = t.title
        // Same parts and separators as the Home hero, e.g. "2021  •  ★ 7.5  •  Movie".
        findViewById<TextView>(R.id.detail_meta).text = buildString {
            // Year and rating are left out when zero or less; with neither, the line is just
            // "Movie" or "TV Series".
            if (t.year > 0) append(t.year)
            if (t.rating > 0) { if (isNotEmpty()) append("  •  "); append("★ ${"%.1f".format(t.rating)}") }
            if (isNotEmpty()) append("  •  ")
            append(if (t.isMovie) "Movie" else "TV Series")
        }

        val play = findViewById<Button>(R.id.detail_play)
        val download = findViewById<Button>(R.id.detail_download)
        // Nothing exists yet to play or download for an unreleased title.
        if (CatalogueStore.isFuture(t)) {
            play.visibility = View.GONE
            download.visibility = View.GONE
        }
        // Play reads playTarget at tap time, so a Continue Watching entry saved since the screen
        // opened is used.
        play.setOnClickListener {
            val (season, episode) = playTarget()
            startActivity(WatchActivity.intent(this, t.key, season, episode))
        }
        download.setOnClickListener { startDownload(download) }

        val mylist = findViewById<Button>(R.id.detail_mylist)
        fun showMylist() {
            // Redrawn after each toggle, since the button text is the only place the state shows.
            mylist.text = if (Prefs.isInWatchlist(this, t.key)) "✓ In My List" else "+ My List"
        }
        showMylist()
        mylist.setOnClickListener { Prefs.toggleWatchlist(this, t.key); showMylist() }

        // Rating buttons: -1 not for me, 1 like, 2 love. Tapping the current one clears it to 0.
        val rateButtons = mapOf(
            -1 to findViewById<Button>(R.id.detail_rate_down),
            1 to findViewById<Button>(R.id.detail_rate_up),
            2 to findViewById<Button>(R.id.detail_rate_love),
        )
        fun showRating() {
            val current = Prefs.rating(this, t.key)
            // Only the button equal to the stored rating is highlighted; with 0, none is.
            rateButtons.forEach { (value, b) ->
                b.setBackgroundResource(if (value == current) R.drawable.chip_selected else R.drawable.chip_normal)
            }
        }
        showRating()
        rateButtons.forEach { (value, b) ->
            b.setOnClickListener {
                // Example: with 1 stored, tapping like sets 0; tapping love then sets 2.
                Prefs.setRating(this, t.key, if (Prefs.rating(this, t.key) == value) 0 else value)
                showRating()
            }
        }

        findViewById<Button>(R.id.detail_trailer).setOnClickListener {
            // The lookup is network I/O, so it runs off the main thread and only the result is
            // handled on it.
            Thread {
                // An unreachable TMDB counts as no trailer.
                val key = try { TmdbClient.trailerKey(Prefs.tmdbKey(this), t.type, t.id) } catch (_: Exception) { null }
                runOnUiThread {
                    // The found key is opened with an ACTION_VIEW intent on a video page address
                    // built from it.
                    if (key == null) Toast.makeText(this, "No trailer for this title.", Toast.LENGTH_SHORT).show()
                    else startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$key")))
                }
            }.start()
        }

        // Movies leave the TV section hidden and episodeAdapter null, which onResume and
        // selectSeason allow for.
        if (t.isTv) {
            findViewById<View>(R.id.detail_tv_section).visibility = View.VISIBLE
            val list = findViewById<RecyclerView>(R.id.detail_episodes)
            list.layoutManager = LinearLayoutManager(this)
            // An episode tap plays that exact season and episode, unlike Play, which uses
            // playTarget.
            val adapter = EpisodeAdapter(emptyList()) { ep ->
                startActivity(WatchActivity.intent(this, t.key, ep.season, ep.number))
            }
            list.adapter = adapter
            episodeAdapter = adapter
        }

        // All three lookups share one thread and one UI post, so the screen fills in together once
        // the slowest has finished.
        Thread {
            val apiKey = Prefs.tmdbKey(this)
            // A failed details fetch leaves the overview and genres as the layout has them.
            val details = try { TmdbClient.titleDetails(apiKey, t.type, t.id) } catch (_: Exception) { null }
            // The catalogue's own streaming tags win; TMDB's US flatrate list is the fallback.
            val providers = CatalogueStore.providersFor(t.key).ifEmpty { TmdbClient.watchProviders(apiKey, t.type, t.id) }
            val seasons = if (t.isTv) try { TmdbClient.tvSeasons(apiKey, t.id) } catch (_: Exception) { emptyList() } else emptyList()
            runOnUiThread {
                if (details != null) {
                    findViewById<TextView>(R.id.detail_overview).text = details.first
                    findViewById<TextView>(R.id.detail_genres).text = details.second.joinToString("  •  ")
                }
                if (providers.isNotEmpty()) {
                    findViewById<TextView>(R.id.detail_providers).text = "Streaming on ${providers.joinToString(", ")}"
                }
                // Also called with an empty list, which adds no chips and loads no episodes.
                showSeasons(seasons)
            }
        }.start()
    }

    override fun onResume() {
        // finish() inside onCreate skips onResume, so title has been set by the time this runs.
        super.onResume()
        // Episodes marked watched in WatchActivity show when coming back.
        episodeAdapter?.setWatched(Prefs.watchedEpisodes(this, title.key))
    }

    /** Season and episode Play takes: a TV show's Continue Watching entry, else 1/1. */
    private fun playTarget(): Pair<Int, Int> {
        // Only a TV show consults Continue Watching, and the first entry with this key wins.
        val entry = if (title.isTv) Prefs.continueWatching(this).firstOrNull { it.key == title.key } else null
        // Example: an entry at S2E5 gives (2, 5); a movie, or a show with no entry, gives (1, 1).
        return (entry?.season ?: 1) to (entry?.episode ?: 1)
    }

    /** One chip per season; the first is chosen at once. */
    private fun showSeasons(seasons: List<Season>) {
        val row = findViewById<LinearLayout>(R.id.detail_seasons)
        for (s in seasons) {
            // Styled through the Chip style resource instead of an inflated layout.
            val chip = Button(this, null, 0, R.style.Chip)
            chip.text = s.name
            // An 8 dp gap converted to pixels: at density 2.0 that is 16 px.
            chip.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = (8 * resources.displayMetrics.density).toInt() }
            chip.setOnClickListener { selectSeason(row, chip, s.number) }
            row.addView(chip)
        }
        // Selecting the first chip loads its episodes without a tap.
        if (seasons.isNotEmpty()) selectSeason(row, row.getChildAt(0) as Button, seasons[0].number)
    }

    /** Marks [chip] as the chosen season and loads that season's episodes off the main thread. */
    private fun selectSeason(row: LinearLayout, chip: Button, season: Int) {
        // Resets every chip's background so exactly one shows as selected.
        for (i in 0 until row.childCount) {
            row.getChildAt(i).setBackgroundResource(if (row.getChildAt(i) == chip) R.drawable.chip_selected else R.drawable.chip_normal)
        }
        // Set before the thread starts, so any answer still pending for the earlier season fails
        // the check below.
        shownSeason = season
        // Cleared at once so the previous season's episodes don't show under the new chip.
        episodeAdapter?.update(emptyList())
        Thread {
            val episodes = try {
                TmdbClient.seasonEpisodes(Prefs.tmdbKey(this), title.id, season)
            } catch (_: Exception) { emptyList() }
            // Example: tap season 2, then season 3; a late season-2 answer finds shownSeason 3 and
            // is dropped.
            runOnUiThread { if (season == shownSeason) episodeAdapter?.update(episodes) }
        }.start()
    }

    /** Manual download of the movie, or of the episode Play would take; the button tells its events. */
    private fun startDownload(button: Button) {
        // Same target as Play, so the download is the episode Play would open.
        val (season, episode) = playTarget()
        // With manual = true and no captured stream, the prep screen opens and this listener gets
        // no events.
        AppDownloadManager.start(this, title, season, episode, manual = true) { event ->
            if (isFinishing || isDestroyed) return@start
            // Only the button text follows the download. Failed and Unavailable both restore its
            // label and toast the reason, and a percent of -1 shows no number.
            when (event) {
                is DownloadEvent.Resolving -> button.text = "Finding stream…"
                is DownloadEvent.Progress ->
                    button.text = if (event.percent >= 0) "Downloading… ${event.percent}%" else "Downloading…"
                is DownloadEvent.Done -> {
                    button.text = "✓ Downloaded"
                    Toast.makeText(this, "Downloaded — find it in Downloads.", Toast.LENGTH_SHORT).show()
                }
                is DownloadEvent.Failed -> {
                    button.text = "⬇ Download"
                    Toast.makeText(this, event.reason, Toast.LENGTH_LONG).show()
                }
                is DownloadEvent.Unavailable -> {
                    button.text = "⬇ Download"
                    Toast.makeText(this, event.reason, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
