/*
 * Adapts a list of Item values to a RecyclerView as either poster cards or compact rows, chosen
 * together with the list in set(). Clicks resolve the item by its current adapter position, so
 * items must match what was last notified. A long click or the star toggles the favourite through
 * Store, repaints only the star and then calls onFavChanged. Rows also show live-programme EPG
 * data and ask Epg for missing data, refreshing the row when it arrives. curKey marks the
 * activated item and cardW sizes card posters.
 */
package com.dorroren.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ItemAdapter(
    private val onClick: (Item, Int) -> Unit,
    private val onFavChanged: (Item) -> Unit = {}
) : RecyclerView.Adapter<ItemAdapter.VH>() {

    // Replaced only through set(), so position lookups in the click handlers and the EPG callback
    // see the same list the RecyclerView was last told about.
    var items: List<Item> = emptyList(); private set
    var grid = false; private set
    // Compared on every bind; changing it alone does not rebind, so callers must notify the
    // affected rows themselves.
    var curKey: String = ""
    // When positive, card posters get a height of 1.5 × cardW, for example 200 gives 300; at 0 the
    // layout's own height stays.
    var cardW = 0

    // A full notifyDataSetChanged is used because switching grid changes the view type of every
    // holder, not just the contents.
    fun set(list: List<Item>, asGrid: Boolean) {
        items = list; grid = asGrid; notifyDataSetChanged()
    }
    fun positionOf(key: String) = items.indexOfFirst { it.key == key }

    // Every position shares one type, 1 for cards and 0 for rows, so a grid switch recreates all
    // holders.
    override fun getItemViewType(position: Int) = if (grid) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(if (viewType == 1) R.layout.item_card else R.layout.item_row, parent, false)
        val vh = VH(v)
        // bindingAdapterPosition is negative while a holder is being removed or the data is
        // pending an update; those clicks are ignored rather than indexing items with it.
        v.setOnClickListener { val p = vh.bindingAdapterPosition; if (p >= 0) onClick(items[p], p) }
        v.setOnLongClickListener { val p = vh.bindingAdapterPosition; if (p >= 0) toggle(vh, items[p]); true }
        vh.star.setOnClickListener { val p = vh.bindingAdapterPosition; if (p >= 0) toggle(vh, items[p]) }
        return vh
    }

    // Uses the new state returned by Store.toggleFav to repaint the star in place, with the same
    // image and tint rules as onBindViewHolder.
    private fun toggle(h: VH, it: Item) {
        val fav = Store.toggleFav(it.key)
        h.star.setImageResource(if (fav) R.drawable.ic_star else R.drawable.ic_star_outline)
        h.star.setColorFilter(if (fav) 0xFFFFC247.toInt() else 0xFF8B91A5.toInt())
        onFavChanged(it)
    }

    override fun getItemCount() = items.size

    // Live rows: show the current programme and its progress; request EPG data
    // when needed and refresh the row once it arrives.
    private fun bindEpg(h: VH, it: Item) {
        val pb = h.pb ?: return
        val acc = Store.active
        // Needs a live item, a non-empty epg field and an active account; otherwise the bar is
        // hidden and the normal group colour restored.
        if (it.kind == "live" && it.epg.isNotEmpty() && acc != null) {
            val n = Epg.nowNext(acc.id, it.id)
            if (n.cur != null) {
                h.group?.text = Epg.hm(n.cur.start) + "  " + n.cur.title
                h.group?.setTextColor(0xFFCFD3E0.toInt())
                pb.progress = n.pct; pb.visibility = View.VISIBLE
            } else {
                pb.visibility = View.GONE
                h.group?.setTextColor(0xFF8B91A5.toInt())
            }
            if (Epg.needs(acc.id, it.id)) {
                Epg.request(acc, it.id) {
                    // The list may have been replaced before the request finishes, so the item is
                    // found again by key; if it is gone, nothing is refreshed.
                    val pos = items.indexOfFirst { x -> x.key == it.key }
                    if (pos >= 0) notifyItemChanged(pos)
                }
            }
        } else {
            pb.visibility = View.GONE
            h.group?.setTextColor(0xFF8B91A5.toInt())
        }
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val it = items[position]
        h.name.text = it.name
        val fav = Store.isFav(it.key)
        h.star.setImageResource(if (fav) R.drawable.ic_star else R.drawable.ic_star_outline)
        h.star.setColorFilter(if (fav) 0xFFFFC247.toInt() else 0xFF8B91A5.toInt())
        if (grid) {
            // Both layouts are expected to have R.id.logo or R.id.poster; a null here throws.
            val logo = h.logo!!
            val lp = logo.layoutParams
            if (cardW > 0) { lp.height = (cardW * 1.5f).toInt(); logo.layoutParams = lp }
            logo.scaleType = ImageView.ScaleType.CENTER_CROP
            ImageLoader.load(logo, it.logo, 360, R.drawable.logo_small)
            // For example, year "2020" and group "Drama" give "2020 · Drama"; an empty part is
            // dropped along with its separator.
            h.group?.text = listOf(it.year, it.group).filter { s -> s.isNotEmpty() }.joinToString(" · ")
            h.badge?.let { b -> if (it.rating > 0) { b.text = "★ %.1f".format(it.rating); b.visibility = View.VISIBLE } else b.visibility = View.GONE }
        } else {
            val logo = h.logo!!
            ImageLoader.load(logo, it.logo, 96)
            h.group?.text = it.group
            // The channel number shows only for live items with a number above 0.
            val hasNum = it.kind == "live" && it.num > 0
            h.num?.text = if (hasNum) it.num.toString() else ""
            h.num?.visibility = if (hasNum) View.VISIBLE else View.GONE
            bindEpg(h, it)
        }
        // Set on every bind so a recycled view never keeps the highlight of the item it showed
        // before.
        h.itemView.isActivated = (it.key == curKey)
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        // Falls back to R.id.poster/meta where a layout has no R.id.logo/group.
        val logo: ImageView? = v.findViewById(R.id.logo) ?: v.findViewById(R.id.poster)
        val name: TextView = v.findViewById(R.id.name)
        val group: TextView? = v.findViewById(R.id.group) ?: v.findViewById(R.id.meta)
        val num: TextView? = v.findViewById(R.id.num)
        val star: ImageView = v.findViewById(R.id.star)
        val pb: ProgressBar? = v.findViewById(R.id.pb)
        val badge: TextView? = v.findViewById(R.id.rt)
    }
}
