package com.dorroren.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** [count] rows inflated from [layout] into holders made by [holder], each bound by [bind]: the
 *  category rail, the country and season chips and the episode list. */
class RowAdapter<VH : RecyclerView.ViewHolder>(
    private val layout: Int,
    private val holder: (View) -> VH,
    private val bind: (VH, Int) -> Unit
) : RecyclerView.Adapter<VH>() {
    var count = 0; private set

    fun show(n: Int) { count = n; notifyDataSetChanged() }

    override fun getItemCount() = count
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    override fun onBindViewHolder(h: VH, position: Int) = bind(h, position)
}
