/*
 * Lists watch-history entries, each a Title paired with its HistoryEntry, as rows with a poster,
 * title, season and episode or "Movie" label, watch time and progress bar. update swaps in the
 * whole list and redraws it. Taps on the row and on the remove view go to the onClick and onRemove
 * callbacks supplied by the caller.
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import top.showbox.app.R
import top.showbox.app.data.HistoryEntry
import top.showbox.app.data.Title

class HistoryAdapter(
    private var items: List<Pair<Title, HistoryEntry>>,
    private val onClick: (Title, HistoryEntry) -> Unit,
    private val onRemove: (Title, HistoryEntry) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.Holder>() {

    /**
     * A single formatter serves the whole adapter and uses the device locale for month names, with
     * 24-hour time.
     */
    private val dateFormat = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault())

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.history_poster)
        val title: TextView = v.findViewById(R.id.history_title)
        val meta: TextView = v.findViewById(R.id.history_meta)
        val progress: ProgressBar = v.findViewById(R.id.history_progress)
        val remove: View = v.findViewById(R.id.history_remove)
    }

    fun update(newItems: List<Pair<Title, HistoryEntry>>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_history, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val (title, entry) = items[position]

        h.poster.load(title.poster) {
            crossfade(true)
            placeholder(R.drawable.poster_placeholder)
            error(R.drawable.poster_placeholder)
        }
        h.title.text = title.title
        // The label is set first because the line after the progress bar appends the watch time to
        // it, giving for example "S1 · E3  •  " followed by the formatted time.
        h.meta.text = if (title.isTv) {
            "S${entry.season} · E${entry.episode}"
        } else "Movie"
        // The stored fraction is scaled by 100, so 0.42 shows as 42. A negative value shows a
        // fixed 8.
        h.progress.progress = (if (entry.progress >= 0f) (entry.progress * 100).toInt() else 8)
        h.meta.text = "${h.meta.text}  •  ${dateFormat.format(Date(entry.watchedAt))}"

        // Both listeners are reset on each bind so a recycled row acts on its current title and
        // entry.
        h.itemView.setOnClickListener { onClick(title, entry) }
        h.remove.setOnClickListener { onRemove(title, entry) }
    }

    override fun getItemCount() = items.size
}
