/*
 * Binds a list of `Title` objects to poster cards. Each card gets an image loaded through Coil,
 * the name, and a year-and-rating line, and a tap reports that title to `onClick`. Calling
 * `update` swaps the whole list and redraws every row.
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
import top.showbox.app.data.Title

class PosterAdapter(
    private var items: List<Title>,
    private val onClick: (Title) -> Unit,
    /**
     * Grid variant: inflates item_poster_grid instead of item_poster when true.
     */
    private val grid: Boolean = false,
) : RecyclerView.Adapter<PosterAdapter.Holder>() {

    fun update(newItems: List<Title>) {
        // The list is replaced, not merged, and `notifyDataSetChanged` rebinds all visible rows.
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (grid) R.layout.item_poster_grid else R.layout.item_poster
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val t = items[position]
        // The same placeholder drawable covers both the loading state and a failed load.
        holder.poster.load(t.poster) {
            crossfade(true)
            placeholder(R.drawable.poster_placeholder)
            error(R.drawable.poster_placeholder)
        }
        holder.title.text = t.title
        // The year and rating are each left out when zero, and the separator appears only between
        // them. Year 2019 with rating 7.46 gives "2019  •  ★ 7.5", and year 0 with rating 8 gives
        // "★ 8.0".
        holder.meta.text = buildString {
            if (t.year > 0) append(t.year)
            if (t.rating > 0) {
                if (isNotEmpty()) append("  •  ")
                append("★ %.1f".format(t.rating))
            }
        }
        // The listener is set again on each bind, so a recycled view reports its current title.
        holder.itemView.setOnClickListener { onClick(t) }
    }

    override fun getItemCount() = items.size

    /**
     * The views are looked up once per created view and reused on every bind.
     */
    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.poster_image)
        val title: TextView = v.findViewById(R.id.poster_title)
        val meta: TextView = v.findViewById(R.id.poster_meta)
    }
}
