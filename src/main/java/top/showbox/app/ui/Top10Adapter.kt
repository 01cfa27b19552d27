package top.showbox.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import top.showbox.app.R
import top.showbox.app.data.Title

/** "Top 10" row: ranking digit beside a portrait poster. */
class Top10Adapter(
    private var items: List<Title>,
    private val onClick: (Title) -> Unit
) : RecyclerView.Adapter<Top10Adapter.Holder>() {

    fun update(newItems: List<Title>) {
        items = newItems
        notifyDataSetChanged()
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val rank: TextView = v.findViewById(R.id.top10_rank)
        val poster: ImageView = v.findViewById(R.id.top10_poster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_top10, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: Holder, position: Int) {
        val t = items[position]
        h.rank.text = (position + 1).toString()
        val loader: ImageLoader = Coil.imageLoader(h.poster.context)
        val request = ImageRequest.Builder(h.poster.context)
            .data(t.poster)
            .target(h.poster)
            .crossfade(true)
            .placeholder(R.drawable.poster_placeholder)
            .error(R.drawable.poster_placeholder)
            .build()
        loader.enqueue(request)
        h.itemView.setOnClickListener { onClick(t) }
    }
}
