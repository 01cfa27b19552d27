/*
 * Displays episodes as RecyclerView rows with a still, number, name and overview. The list and the
 * watched-key set are each replaced whole by update and setWatched, and either call redraws every
 * row. Binding marks watched episodes and forwards taps to onClick.
 */
package top.showbox.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import top.showbox.app.R
import top.showbox.app.data.Episode

class EpisodeAdapter(
    private var items: List<Episode>,
    private val onClick: (Episode) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.Holder>() {

    /** Set of watched episodes given as "s<season>e<episode>" keys, e.g. "s1e3". */
    private var watched: Set<String> = emptySet()

    /**
     * Replaces the set rather than merging into it, then redraws all rows because any visible
     * episode may have changed state.
     */
    fun setWatched(newWatched: Set<String>) {
        watched = newWatched
        notifyDataSetChanged()
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val still: ImageView = v.findViewById(R.id.episode_still)
        val number: TextView = v.findViewById(R.id.episode_number)
        val name: TextView = v.findViewById(R.id.episode_name)
        val overview: TextView = v.findViewById(R.id.episode_overview)
    }

    fun update(newItems: List<Episode>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_episode, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val ep = items[position]

        // Load episode still image, fall back to placeholder
        h.still.load(ep.still) {
            crossfade(true)
            placeholder(R.drawable.poster_placeholder)
            error(R.drawable.poster_placeholder)
        }

        h.number.text = "Episode ${ep.number}"
        // Builds the same "s<season>e<number>" key that watched holds, so season 1, episode 3
        // checks "s1e3" and, if found, gets "  ✓ Watched" appended to its name.
        h.name.text = if ("s${ep.season}e${ep.number}" in watched) {
            "${ep.name}  ✓ Watched"
        } else ep.name
        h.overview.text = ep.overview
        // A blank overview collapses its view so the row leaves no gap, and VISIBLE is set
        // explicitly because a recycled row may have been hidden.
        h.overview.visibility = if (ep.overview.isBlank()) View.GONE else View.VISIBLE

        // The listener is reset on every bind so a recycled row reports its current episode.
        h.itemView.setOnClickListener { onClick(ep) }
    }

    override fun getItemCount() = items.size
}
