/*
 * Lists resume entries, each pairing a Title with its ContinueEntry, as rows with a poster, name,
 * resume label and progress bar. Taps on a row and on its remove button go back through onClick
 * and onRemove. The adapter never edits its own list, so after a removal the caller must supply
 * the new list through update.
 */
package top.showbox.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import top.showbox.app.R
import top.showbox.app.data.ContinueEntry
import top.showbox.app.data.Title

/** Row: poster + title + resume info + progress + a little × remove button. */
class ContinueAdapter(
    private var items: List<Pair<Title, ContinueEntry>>,
    private val onClick: (Title, ContinueEntry) -> Unit,
    private val onRemove: (Title) -> Unit
) : RecyclerView.Adapter<ContinueAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.continue_poster)
        val title: TextView = v.findViewById(R.id.continue_title)
        val label: TextView = v.findViewById(R.id.continue_label)
        val progress: ProgressBar = v.findViewById(R.id.continue_progress)
        val remove: View = v.findViewById(R.id.continue_remove)
    }

    fun update(newItems: List<Pair<Title, ContinueEntry>>) { items = newItems; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_continue, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val (title, entry) = items[position]
        // Coil loads the poster and shows the same placeholder drawable both while loading and if
        // the load fails.
        h.poster.load(title.poster) {
            crossfade(true); placeholder(R.drawable.poster_placeholder); error(R.drawable.poster_placeholder)
        }
        h.title.text = title.title
        // For TV, season 2 episode 5 gives "S2 · E5 — Resume"; other titles show just "Resume".
        h.label.text = if (title.isTv) "S${entry.season} · E${entry.episode} — Resume" else "Resume"
        // The fractional progress is scaled by 100, so 0.42 becomes 42; a negative progress gets a
        // fixed 8 instead.
        h.progress.progress = if (entry.progress >= 0f) (entry.progress * 100).toInt() else 8
        // Listeners are set again on every bind, so a recycled holder acts on its current item and
        // not on an earlier one.
        h.itemView.setOnClickListener { onClick(title, entry) }
        h.remove.setOnClickListener { onRemove(title) }
    }

    override fun getItemCount() = items.size
}
