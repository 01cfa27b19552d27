/*
 * Binds watch-party chat messages to item_chat rows as "name: text". It colours the user's own
 * messages (mine) with the accent colour and everyone else's with the primary text colour.
 */
package top.showbox.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import top.showbox.app.R
import top.showbox.app.data.WatchParty

class ChatAdapter(private var items: List<WatchParty.ChatMsg>) :
    RecyclerView.Adapter<ChatAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.chat_text)
    }

    /**
     * notifyDataSetChanged rebinds every row with no diffing, so callers pass the full message
     * list each time.
     */
    fun update(newItems: List<WatchParty.ChatMsg>) { items = newItems; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false)
        return Holder(v)
    }
    override fun onBindViewHolder(h: Holder, position: Int) {
        val m = items[position]
        h.text.text = "${m.name}: ${m.text}"
        h.text.setTextColor(if (m.mine) h.itemView.context.getColor(R.color.accent)
                            else h.itemView.context.getColor(R.color.text_primary))
    }
    override fun getItemCount() = items.size
}
