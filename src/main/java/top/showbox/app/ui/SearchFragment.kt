/*
 * Builds a search screen with a three-column poster grid, suggestion chips and a text field. The
 * chips are buttons for the first eight trending movies, and each one opens DetailActivity just as
 * a grid tile does. The text watcher drives the rest: below two non-blank characters it empties
 * the grid and shows the chips. Otherwise it hides the chips, runs CatalogueStore.search and
 * reports the result count in the hint.
 */
package top.showbox.app.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import top.showbox.app.R
import top.showbox.app.data.CatalogueStore

/** Search screen: searches the catalogue as the user types. */
class SearchFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        val input = view.findViewById<EditText>(R.id.search_input)
        val hint = view.findViewById<TextView>(R.id.search_hint)
        val suggestionsLabel = view.findViewById<TextView>(R.id.suggestions_label)
        val suggestionsRow = view.findViewById<LinearLayout>(R.id.suggestions_row)
        val grid = view.findViewById<RecyclerView>(R.id.search_grid)
        grid.layoutManager = GridLayoutManager(requireContext(), 3)
        // The grid starts empty and fills only through adapter.update from the text watcher.
        val adapter = PosterAdapter(emptyList(), { item ->
            startActivity(DetailActivity.intent(requireContext(), item.key))
        }, true)
        grid.adapter = adapter

        // Trending suggestion chips, shown until a search query is typed.
        CatalogueStore.trendingMovies().take(8).forEach { item ->
            suggestionsRow.addView(Button(requireContext()).apply {
                text = item.title
                setBackgroundResource(R.drawable.chip_normal)
                setTextColor(requireContext().getColor(R.color.text_primary))
                // Horizontal padding is 12 dp and vertical padding is half of that. At density 3.0
                // this gives 36 px and 18 px.
                val pad = (12 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad / 2, pad, pad / 2)
                // TextView's minHeight and View's minimumHeight are separate limits, so both are
                // cleared to let the chip shrink to its padded text.
                minHeight = 0
                minimumHeight = 0
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (6 * resources.displayMetrics.density).toInt() }
                setOnClickListener {
                    startActivity(DetailActivity.intent(requireContext(), item.key))
                }
            })
        }

        // Only afterTextChanged does any work; the other two callbacks are required by the
        // interface and left empty.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString().orEmpty()
                // Length is measured after trimming, so " a " counts as 1 character and clears the
                // results. The untrimmed query is what gets searched and echoed in the hint.
                if (query.trim().length < 2) {
                    adapter.update(emptyList())
                    hint.visibility = View.VISIBLE
                    hint.text = "Type at least 2 letters to search movies, TV shows and anime."
                    showSuggestions(suggestionsLabel, suggestionsRow, visible = true)
                    return
                }
                showSuggestions(suggestionsLabel, suggestionsRow, visible = false)
                val results = CatalogueStore.search(query)
                adapter.update(results)
                hint.visibility = View.VISIBLE
                // Pluralises the count: 1 shows "1 result" and 5 shows "5 results".
                hint.text = if (results.isEmpty()) "No results for \"$query\"."
                else "${results.size} result${if (results.size == 1) "" else "s"}"
            }
        })
        return view
    }

    /**
     * The label and the chip row always share one visibility, so the heading never shows without
     * its chips.
     */
    private fun showSuggestions(label: TextView, row: LinearLayout, visible: Boolean) {
        label.visibility = if (visible) View.VISIBLE else View.GONE
        row.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
