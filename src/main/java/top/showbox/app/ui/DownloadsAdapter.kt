/*
 * Binds saved download records to list rows, looking up each record's key in the catalogue for its
 * poster and whether it is a TV episode. Each row's status text and progress bar are chosen from
 * the record's state string. Taps go to the owner's callbacks: the row only for finished
 * downloads, the remove button in any state. Callers replace the whole list through update, which
 * redraws every row.
 */
package top.showbox.app.ui

import android.annotation.SuppressLint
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
import top.showbox.app.data.CatalogueStore
import top.showbox.app.data.DownloadRecord

/** Downloads list — tap a finished download to play offline, the remove button to remove it. */
class DownloadsAdapter(
    private var items: List<DownloadRecord>,
    private val onClick: (DownloadRecord) -> Unit,
    private val onRemove: (DownloadRecord) -> Unit,
) : RecyclerView.Adapter<DownloadsAdapter.Holder>() {

    /**
     * Formats downloadedAt, taken as epoch milliseconds, as day, short month and year in the
     * device locale.
     */
    private val dateFormat = SimpleDateFormat("d MMM yyyy", Locale.getDefault())

    fun update(newItems: List<DownloadRecord>) {
        items = newItems
        // Every row is rebound because no per-item difference is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_download, parent, false))

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(h: Holder, position: Int) {
        val record = items[position]
        val title = CatalogueStore.title(record.key)
        // A title gone from the catalogue shows the placeholder, not a recycled row's poster.
        h.poster.load(title?.poster) { placeholder(R.drawable.poster_placeholder); error(R.drawable.poster_placeholder); crossfade(true) }

        h.title.text = record.title
        // A record whose title is no longer in the catalogue is labelled Movie, even if it has a
        // season and episode.
        val label = if (title?.isTv == true) "S${record.season} · E${record.episode}" else "Movie"
        h.meta.text = "$label  •  ${dateFormat.format(Date(record.downloadedAt))}"
        when (record.state) {
            "downloading" -> {
                // Negative progress means unknown: the text drops the percentage and the bar turns
                // indeterminate, with its value clamped to 0–100 either way.
                h.state.text = if (record.progress >= 0) "Downloading… ${record.progress}%  •  ${formatSize(record.sizeBytes)}"
                else "Downloading…  •  ${formatSize(record.sizeBytes)}"
                h.progress.visibility = View.VISIBLE
                h.progress.isIndeterminate = record.progress < 0
                h.progress.progress = record.progress.coerceIn(0, 100)
            }
            "failed" -> {
                h.state.text = "Download failed" + (if (record.reason.isNotEmpty()) " — ${record.reason}" else "")
                h.progress.visibility = View.GONE
            }
            "resolving" -> {
                h.state.text = "Finding stream…"
                h.progress.visibility = View.VISIBLE
                h.progress.isIndeterminate = true
                h.progress.progress = 0
            }
            else -> {
                // Any other state, done or an unrecognised string, is shown as downloaded.
                h.state.text = "Downloaded  •  ${formatSize(record.sizeBytes)}  •  Tap to play offline"
                h.progress.visibility = View.GONE
            }
        }
        // Listeners are reset on every bind so a recycled row acts on its current record; only the
        // state done starts playback.
        h.itemView.setOnClickListener { if (record.state == "done") onClick(record) }
        h.remove.setOnClickListener { onRemove(record) }
    }

    override fun getItemCount() = items.size

    private fun formatSize(bytes: Long): String {
        // Zero or negative sizes show a dash. Units are binary: 1,610,612,736 bytes is 1.5 GB,
        // 5,242,880 is 5 MB, and 500 bytes rounds to 0 KB.
        if (bytes <= 0) return "—"
        val b = bytes.toDouble()
        return when {
            bytes >= 1_073_741_824 -> "%.1f GB".format(b / 1024 / 1024 / 1024)
            bytes >= 1_048_576 -> "%.0f MB".format(b / 1024 / 1024)
            else -> "%.0f KB".format(b / 1024)
        }
    }

    /**
     * Looks up the row's views once at creation so every bind reuses them.
     */
    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.download_poster)
        val title: TextView = v.findViewById(R.id.download_title)
        val meta: TextView = v.findViewById(R.id.download_meta)
        val state: TextView = v.findViewById(R.id.download_state)
        val progress: ProgressBar = v.findViewById(R.id.download_progress)
        val remove: View = v.findViewById(R.id.download_remove)
    }
}
