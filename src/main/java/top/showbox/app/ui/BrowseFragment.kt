/*
 * Shows a three-column poster grid for one catalogue mode (movies, TV or anime, read from the
 * "mode" argument), with a row of filter chips and paged loading. onCreateView picks the mode's
 * base list from CatalogueStore, buildChips turns genre, origin, provider, year and language rows
 * into chips, and setList or showMore fill the grid 30 titles at a time. currentList and shown
 * hold the paging state that setList and showMore share. adapter and loadMoreBtn must be assigned
 * before buildChips or setList run, because showMore uses both.
 */
package top.showbox.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import top.showbox.app.R
import top.showbox.app.data.CatalogueStore
import top.showbox.app.data.Title

class BrowseFragment : Fragment() {
    private lateinit var adapter: PosterAdapter
    private lateinit var loadMoreBtn: Button
    private lateinit var chipRow: LinearLayout
    /**
     * currentList is whatever the selected chip produced; shown counts how many of its titles the
     * adapter currently holds.
     */
    private var currentList: List<Title> = emptyList()
    private var baseList: List<Title> = emptyList()
    private var shown = 0
    private val pageSize = 30
    private var selectedChip: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_browse, container, false)
        // A missing mode falls back to movies, and so does any unknown one, for both the heading
        // and the list.
        val mode = arguments?.getString("mode") ?: MODE_MOVIES
        v.findViewById<TextView>(R.id.browse_title).text = when (mode) {
            MODE_TV -> "TV Series"; MODE_ANIME -> "Anime"; else -> "Movies"
        }
        val rec = v.findViewById<RecyclerView>(R.id.browse_grid)
        rec.layoutManager = GridLayoutManager(requireContext(), 3)
        // A tap opens DetailActivity for the tapped title's key.
        adapter = PosterAdapter(emptyList(), { startActivity(DetailActivity.intent(requireContext(), it.key)) }, true)
        rec.adapter = adapter
        loadMoreBtn = v.findViewById(R.id.load_more_button)
        loadMoreBtn.setOnClickListener { showMore() }
        chipRow = v.findViewById(R.id.category_chips)
        // baseList must be set before buildChips, since every chip's filter compares against it.
        baseList = when (mode) {
            MODE_TV -> CatalogueStore.tvShows()
            MODE_ANIME -> CatalogueStore.anime()
            else -> CatalogueStore.movies()
        }
        buildChips()
        setList(baseList)
        return v
    }

    private fun buildChips() {
        chipRow.removeAllViews()
        selectedChip = null

        // Chip order: broad genre -> origin/OTT -> year -> language.
        val defs = mutableListOf<Pair<String, List<Title>>>()
        defs += ("All" to baseList)
        // Genre rows are taken unfiltered here; the chip's click handler narrows them to baseList
        // later.
        defs += ("Action" to genreTitles("genre_action"))
        defs += ("Comedy" to genreTitles("genre_comedy"))
        defs += ("Horror" to genreTitles("genre_horror"))
        defs += ("Romance" to genreTitles("genre_romance"))
        defs += ("Drama" to genreTitles("genre_drama"))
        defs += ("Thriller" to genreTitles("genre_thriller"))
        defs += ("Sci-Fi" to genreTitles("genre_sci_fi"))
        // Origin and OTT rows are intersected with baseList so titles from other
        // modes don't leak into this Browse list.

        listOf("USA" to "usa", "UK" to "uk", "Canada" to "canada",
               "Australia" to "australia", "South Africa" to "south_africa").forEach { (label, rowId) ->
            val filtered = CatalogueStore.row(rowId).filter { baseList.contains(it) }
            // An origin row with no titles in this mode gets no chip at all.
            if (filtered.isNotEmpty()) defs += (label to filtered)
        }
        for ((_, rowId, ottLabel) in CatalogueStore.OTT_PROVIDERS) {
            val filtered = CatalogueStore.row(rowId).filter { baseList.contains(it) }
            if (filtered.isNotEmpty()) defs += (ottLabel to filtered)
        }
        // A title from 2025 matches both the "2025" and "2020s" chips, so year chips can overlap.
        listOf("2026" to (2026..2026), "2025" to (2025..2025), "2024" to (2024..2024),
               "2023" to (2023..2023), "2020s" to (2020..2029), "2010s" to (2010..2019)).forEach { (label, yearRange) ->
            val filtered = baseList.filter { it.year in yearRange }
            if (filtered.isNotEmpty()) defs += (label to filtered)
        }
        // Languages come last; keep only those with at least one title in this Browse mode.
        defs += CatalogueStore.languagesPresent()
            .map { (lang, name) -> name to CatalogueStore.titlesByLanguage(lang) }
            .filter { (_, titles) -> titles.any { baseList.contains(it) } }
        // Drop any row that's empty — an empty chip is useless UI.
        val chips = defs.filter { (_, titles) -> titles.isNotEmpty() }
        for ((label, titles) in chips) {
            val chip = Button(requireContext())
            chip.text = label
            chip.setBackgroundResource(R.drawable.chip_normal)
            chip.setTextColor(requireContext().getColor(R.color.text_primary))
            // Padding of 12 dp across and 6 dp down, converted to pixels; at density 2.0 that is
            // 24 px and 12 px.
            val pad = (12 * chip.resources.displayMetrics.density).toInt()
            chip.setPadding(pad, pad / 2, pad, pad / 2)
            // Both minimums are zeroed so the Button shrinks to its padding and text.
            chip.minHeight = 0
            chip.minimumHeight = 0
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = (8 * chip.resources.displayMetrics.density).toInt()
            chip.layoutParams = lp
            chip.setOnClickListener {
                // The previously selected chip returns to its normal look before the new one is
                // marked.
                selectedChip?.let {
                    it.setBackgroundResource(R.drawable.chip_normal)
                    it.setTextColor(requireContext().getColor(R.color.text_primary))
                }
                selectedChip = chip
                chip.setBackgroundResource(R.drawable.chip_selected)
                chip.setTextColor(requireContext().getColor(R.color.text_primary))
                // A non-All chip shows its titles narrowed to baseList, but if that leaves
                // nothing, the whole unfiltered row is shown instead.
                setList(if (label == "All") baseList else titles.filter { baseList.contains(it) }.ifEmpty { titles })
            }
            chipRow.addView(chip)
            // All starts selected, matching the setList(baseList) call that follows buildChips in
            // onCreateView.
            if (label == "All") {
                selectedChip = chip
                chip.setBackgroundResource(R.drawable.chip_selected)
                chip.setTextColor(requireContext().getColor(R.color.text_primary))
            }
        }
    }

    private fun genreTitles(rowId: String): List<Title> = CatalogueStore.row(rowId)

    private fun setList(list: List<Title>) {
        // Resetting shown to 0 makes a new chip's list start again from its first page.
        currentList = list; shown = 0
        showMore()
    }

    private fun showMore() {
        // With 70 titles, successive calls show 30, then 60, then 70, and the button hides after
        // the third.
        val end = minOf(shown + pageSize, currentList.size)
        // The adapter always receives the whole prefix shown so far, not just the newly added
        // page.
        adapter.update(currentList.take(end))
        shown = end
        loadMoreBtn.visibility = if (shown < currentList.size) View.VISIBLE else View.GONE
    }

    companion object {
        const val MODE_MOVIES = "movies"; const val MODE_TV = "tv"; const val MODE_ANIME = "anime"
        /**
         * The mode is stored under the "mode" key that onCreateView reads back.
         */
        fun newInstance(mode: String) = BrowseFragment().apply {
            arguments = Bundle().apply { putString("mode", mode) }
        }
    }
}
