/*
 * Runs the main browse screen. onCreate wires the list, the category rail, the country bar and the
 * controls, then showTab picks a tab and load fetches its items through Repo into [all]. Every
 * later change of tab, country, category, search text or sort goes through rebuildCats and/or
 * applyFilter, which rebuild the rail, the bar and the visible list from [all] without fetching
 * again. Opening an item fills the shared Session fields before the next activity starts, and
 * onResume reads Session.currentKey back to mark what played. Only one load runs at a time,
 * because each new load cancels the job kept in [loading].
 */
package com.dorroren.player

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Main screen: the active source's lists by tab, category rail, country bar, search and sort,
 *  the live preview pane, and the drawer with the sources and settings. */
class BrowseActivity : AppCompatActivity() {

    /**
     * The unfiltered items of the current tab; for fav these are the favourites across all three
     * kinds. Each load empties it first and refills it on success, and rebuildCats and applyFilter
     * read only this.
     */
    var all: List<Item> = emptyList()
    /**
     * One of the TABS keys; it also keys the per-tab sort kept in Store.
     */
    private var tab = "live"
    /**
     * Country key chosen in the bar, compared with Geo.key(group); empty means all countries.
     */
    private var country = ""
    /**
     * Group chosen in the rail; empty means all groups.
     */
    private var category = ""
    /**
     * Rail rows as (group, count); after rebuildCats the first row is always ("", total) for
     * "All".
     */
    private var cats: List<Pair<String, Int>> = emptyList()
    /**
     * Country bar chips as (key, count), with ("", total) first for "All".
     */
    private var countries: List<Pair<String, Int>> = emptyList()
    private var loading: Job? = null
    /**
     * Channel shown in the preview pane; onResume redraws it, and the EPG reply in preview redraws
     * only while the same channel is still here.
     */
    private var previewed: Item? = null
    private lateinit var adapter: ItemAdapter
    private lateinit var list: RecyclerView
    private lateinit var rail: RowAdapter<RailViewHolder>
    private lateinit var chips: RowAdapter<CountryViewHolder>
    private lateinit var search: EditText
    private lateinit var empty: TextView
    private lateinit var drawer: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse)
        list = findViewById(R.id.list)
        search = findViewById(R.id.search)
        empty = findViewById(R.id.empty)
        drawer = findViewById(R.id.drawer)

        // The second callback reloads only on the fav tab, because there [all] is filtered through
        // Store.isFav and must be rebuilt.
        adapter = ItemAdapter({ it, i -> open(it, i) }, { if (tab == "fav") load(false) })
        list.adapter = adapter
        rail = RowAdapter(R.layout.item_cat, ::RailViewHolder) { h, i ->
            val (g, n) = cats[i]
            // Row 0 has group "" and shows as "All"; a click sets category, redraws the whole rail
            // so the activated state moves, and refilters [all] without reloading.
            h.itemView.findViewById<TextView>(R.id.catName).text = g.ifEmpty { "All" }
            h.itemView.findViewById<TextView>(R.id.catCount).text = n.toString()
            h.itemView.isActivated = g == category
            h.itemView.setOnClickListener { category = g; rail.notifyDataSetChanged(); applyFilter() }
        }
        findViewById<RecyclerView>(R.id.catRail).let { it.layoutManager = LinearLayoutManager(this); it.adapter = rail }
        chips = RowAdapter(R.layout.item_chip, ::CountryViewHolder) { h, i ->
            val (k, n) = countries[i]
            (h.itemView as TextView).text = if (k.isEmpty()) "All" else "${Geo.name(k)} $n"
            // A country click also clears category and rebuilds the rail, because the rail's
            // groups and counts come only from the chosen country's items.
            h.itemView.isSelected = k == country
            h.itemView.setOnClickListener { country = k; category = ""; rebuildCats(); applyFilter() }
        }
        findViewById<RecyclerView>(R.id.countryBar).let {
            it.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false); it.adapter = chips }

        // Each tab view switches to its kind key from TABS.
        for ((id, k) in TABS) findViewById<View>(id).setOnClickListener { showTab(k) }
        search.doAfterTextChanged { applyFilter() }
        findViewById<View>(R.id.sortBtn).setOnClickListener {
            // Cycles to the next entry of SORTS for this tab and wraps from "num" back to "az"; a
            // stored sort not in SORTS gives indexOf -1, so (−1 + 1) % 6 picks "az".
            Store.setSort(tab, SORTS[(SORTS.indexOf(Store.sortFor(tab)) + 1) % SORTS.size]); applyFilter()
        }
        findViewById<View>(R.id.btnRefresh).setOnClickListener { load(true) }
        findViewById<View>(R.id.btnMenu).setOnClickListener { openDrawer() }
        findViewById<View>(R.id.drawerClose).setOnClickListener { Ui.show(drawer, false) }

        Updater.run(this, false)
        // With no active source the user must add one first; otherwise the last tab opens, and
        // auto-resume is tried only on a fresh start, not when the activity is recreated from
        // saved state.
        if (Store.active == null) addSource()
        else { showTab(Store.lastKind); if (savedInstanceState == null) autoResume() }
    }

    override fun onResume() {
        super.onResume()
        // back from the player: mark the item that played last
        adapter.curKey = Session.currentKey
        adapter.notifyDataSetChanged()
        // Redraws the preview so its now/next lines and progress bar are current after returning.
        previewed?.let { preview(it) }
    }

    private fun showTab(k: String) {
        tab = k; Store.lastKind = k
        for ((id, kk) in TABS) findViewById<View>(id).isSelected = kk == k
        // The country and category filters are reset, because their values came from the previous
        // tab's items.
        country = ""; category = ""
        load(false)
    }

    private fun load(force: Boolean) {
        val src = Store.active ?: return
        // The fav tab gathers all three kinds and later keeps only the favourites.
        val kinds = if (tab == "fav") listOf("live", "vod", "series") else listOf(tab)
        // Cancelling the previous job keeps an earlier, slower load from overwriting [all] after a
        // newer one.
        loading?.cancel()
        // Clearing [all] empties the rail, the bar and the list at once, so the old tab's items
        // are not shown while loading, and no empty message shows meanwhile.
        all = emptyList(); rebuildCats(); applyFilter()
        empty.text = ""
        val busy = findViewById<View>(R.id.busy)
        Ui.show(busy, true)
        loading = lifecycleScope.launch {
            try {
                // The kinds are fetched in turn; if one fails, the catch shows the error and [all]
                // stays empty from the reset above.
                val items = kinds.flatMap { Repo.list(this@BrowseActivity, src, it, force, ActivateCacheCallback(kinds, this@BrowseActivity)).items }
                all = if (tab == "fav") items.filter { Store.isFav(it.key) } else items
                // Set only after success, so the empty message means that a finished load or
                // filter produced no match.
                empty.text = "Nothing here yet"
                rebuildCats(); applyFilter()
            } catch (e: Exception) {
                // Rethrowing lets a superseded load end quietly instead of showing an error.
                if (e is CancellationException) throw e
                val m = e.message ?: e.javaClass.simpleName
                empty.text = m; Ui.toast(this@BrowseActivity, m)
            }
            Ui.show(busy, false)
        }
    }

    /** The category rail ("All" and each group with its count) and the country bar, from [all]. */
    fun rebuildCats() {
        // On the fav tab both the rail and the country bar are hidden.
        val flat = tab == "fav"
        // The rail counts only the chosen country's items, while the bar below always counts all
        // of [all].
        val shown = if (country.isEmpty()) all else all.filter { Geo.key(it.group) == country }
        val counts = shown.groupingBy { it.group }.eachCount()
        // Example: groups A (3 items), B (2 items) and one ungrouped item give ("", 6), then A and
        // B in NameSortComparator order; the ungrouped item counts only in "All".
        cats = listOf("" to shown.size) + counts.keys.filter { it.isNotEmpty() }
            .sortedWith(NameSortComparator).map { it to counts.getValue(it) }
        rail.show(cats.size)
        Ui.show(findViewById(R.id.catRail), !flat)
        val cc = all.groupingBy { Geo.key(it.group) }.eachCount()
        // Chip order comes from the TildeLastKey comparator, with GeoNameKey breaking ties.
        countries = listOf("" to all.size) + cc.entries.sortedWith(TildeLastKey.then(GeoNameKey)).map { it.key to it.value }
        chips.show(countries.size)
        // The bar shows only when the items span more than one country key.
        Ui.show(findViewById(R.id.countryBar), !flat && cc.size > 1)
    }

    fun applyFilter() {
        // Search text is folded by Text.fold and split on spaces, and empty pieces are dropped, so
        // an empty box or repeated spaces give no extra words.
        val words = Text.fold(search.text.toString()).split(' ').filter { it.isNotEmpty() }
        val sort = Store.sortFor(tab)
        findViewById<TextView>(R.id.sortBtn).text = "Sort: $sort"
        val grid = tab == "vod" || tab == "series"
        // The layout manager is replaced only on the first run or when switching between grid
        // (vod, series) and list (live, fav); plain filtering keeps the current one.
        if (list.layoutManager == null || grid != adapter.grid) {
            val w = Ui.screenWidthPx(this) - Ui.dp(this, 130)
            // At least two columns. Example: with w = 870 and a 140 px cell, cols = 870 / 140 = 6
            // and cardW = 145; a narrow w still gives 2.
            val cols = maxOf(2, w / Ui.dp(this, 140))
            adapter.cardW = w / cols
            list.layoutManager = if (grid) GridLayoutManager(this, cols) else LinearLayoutManager(this)
        }
        adapter.curKey = Session.currentKey
        adapter.set(filterAndSort(all, tab == "fav", country, category, words, sort), grid)
        Ui.show(empty, adapter.itemCount == 0)
    }

    private fun open(it: Item, pos: Int) {
        // The player gets the visible, filtered list and the tapped position, so its previous and
        // next buttons walk what was shown.
        Session.source = Store.active; Session.list = adapter.items; Session.index = pos
        val screen = when {
            it.kind == "vod" -> { Session.movie = it; MovieActivity::class.java }
            // an Xtream series has seasons; a playlist's series entry is an episode with its own URL
            it.kind == "series" && it.url.isEmpty() -> { Session.series = it; SeriesActivity::class.java }
            else -> { if (it.kind == "live") preview(it); PlayerActivity::class.java }
        }
        startActivity(Intent(this, screen))
    }

    /** part_preview: the live channel's programme now, next, and the ones after as PvInfoLine lines. */
    private fun preview(it: Item) {
        // Without an active source nothing is drawn and previewed keeps its old value.
        val src = Store.active ?: return
        previewed = it
        Ui.show(findViewById(R.id.previewPane), true)
        findViewById<TextView>(R.id.pvName).text = it.name
        val n = Epg.nowNext(src.id, it.id)
        findViewById<TextView>(R.id.pvNowTime).text = n.cur?.let { c -> Epg.hm(c.start) + "–" + Epg.hm(c.end) } ?: ""
        findViewById<TextView>(R.id.pvNowTitle).text = n.cur?.title ?: "No programme information"
        findViewById<ProgressBar>(R.id.pvPb).progress = n.pct
        findViewById<TextView>(R.id.pvNext).text = n.next?.let { x -> "Next  " + PvInfoLine(x) } ?: ""
        // Leaves out as many leading entries as there are non-null cur and next values, since
        // those already have their own lines.
        findViewById<TextView>(R.id.pvInfo).text =
            n.list.drop(listOfNotNull(n.cur, n.next).size).joinToString("\n") { x -> PvInfoLine(x) }
        // Asks for 8 entries only for channels with an EPG id, and only when Epg.needs says so;
        // the callback redraws only if the same channel is still previewed, so a late reply cannot
        // overwrite another channel.
        if (it.epg.isNotEmpty() && Epg.needs(src.id, it.id, 8))
            Epg.request(src, it.id, 8) { if (previewed?.key == it.key) preview(it) }
    }

    /** With auto-resume on, the active source's last played item plays again at start. */
    private fun autoResume() {
        val src = Store.active ?: return
        // The last played (kind, id) is looked up before the setting is checked; if either is
        // missing, nothing happens.
        val (kind, id) = Store.lastPlayed(src.id) ?: return
        if (!Store.autoResume) return
        lifecycleScope.launch {
            // A failed list fetch skips the resume without a message; cancellation is still
            // rethrown.
            val items = try { Repo.list(this@BrowseActivity, src, kind).items } catch (e: Exception) {
                if (e is CancellationException) throw e; return@launch }
            // An item that is no longer in the list (index −1) is skipped.
            val i = items.indexOfFirst { it.id == id }
            if (i < 0) return@launch
            // The player gets the whole list of that kind, so previous and next walk it.
            Session.source = src; Session.list = items; Session.index = i
            startActivity(Intent(this@BrowseActivity, PlayerActivity::class.java))
        }
    }

    /**
     * With an id, the source screen opens that source for editing; without one it adds a source.
     * The result comes back in onActivityResult.
     */
    private fun addSource(id: String? = null) {
        val i = Intent(this, SourceActivity::class.java)
        if (id != null) i.putExtra("id", id)
        @Suppress("DEPRECATION") startActivityForResult(i, REQ_SOURCE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs for any returned result, whatever the request or result code.
        super.onActivityResult(requestCode, resultCode, data)
        // with no source at all there is nothing to show
        if (Store.active == null) { finish(); return }
        // Closes the drawer and reloads the current tab from whichever source is now active.
        Ui.show(drawer, false)
        showTab(tab)
    }

    /**
     * Builds one clickable, focusable drawer row; the action receives the row itself so it can
     * relabel it.
     */
    private fun entry(text: String, action: (TextView) -> Unit) = TextView(this).apply {
        this.text = text
        setTextColor(0xFFE9EBF2.toInt()); setBackgroundResource(R.drawable.bg_row)
        val p = Ui.dp(this@BrowseActivity, 10); setPadding(p, p, p, p)
        isFocusable = true
        setOnClickListener { action(this) }
    }

    private fun openDrawer() {
        val box = findViewById<LinearLayout>(R.id.drawerList)
        box.removeAllViews()
        val active = Store.active?.id
        for (s in Store.sources.toList()) {
            val row = LinearLayout(this)
            // A filled circle marks the active source; choosing a row makes that source active,
            // closes the drawer and reloads the tab.
            row.addView(entry((if (s.id == active) "● " else "○ ") + s.name) {
                Store.activeId = s.id; Ui.show(drawer, false); showTab(tab)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(entry("Edit") { addSource(s.id) })
            row.addView(entry(getString(R.string.remove_source)) {
                // Once the source is removed and its Repo data forgotten, the add screen opens if
                // no source is left; otherwise the drawer is rebuilt without the row and the tab
                // reloads.
                Store.removeSource(s.id); Repo.forget(this, s.id)
                if (Store.active == null) addSource() else { openDrawer(); showTab(tab) }
            })
            box.addView(row)
        }
        box.addView(entry("+ " + getString(R.string.add_source)) { addSource() })
        box.addView(TextView(this).apply { text = getString(R.string.settings); setTextColor(0xFF8B91A5.toInt()) })
        // Each click moves to the value given by Store.nextBuffer and shows it; PlayerActivity
        // waits Store.bufferSec seconds before starting playback.
        box.addView(entry("Buffer: ${Store.bufferSec} s") { it.text = "Buffer: ${Store.nextBuffer()} s" })
        box.addView(entry("Auto-resume: " + if (Store.autoResume) "on" else "off") {
            Store.autoResume = !Store.autoResume; it.text = "Auto-resume: " + if (Store.autoResume) "on" else "off"
        })
        box.addView(entry("Wipe all data") {
            AlertDialog.Builder(this).setTitle("Wipe all data?")
                .setMessage("Sources, favourites, progress and settings are deleted.")
                .setPositiveButton("Wipe") { _, _ ->
                    Store.sources.forEach { s -> Repo.forget(this, s.id) }
                    // Each source's Repo data is forgotten before Store.wipeAll clears the source
                    // list, since that list is needed to know what to forget; then the list
                    // empties and the add screen opens.
                    Store.wipeAll(); all = emptyList(); applyFilter(); addSource()
                }
                .setNegativeButton(R.string.cancel, null).show()
        })
        box.addView(entry(getString(R.string.check_update)) { Updater.run(this, true) })
        Ui.show(drawer, true)
    }

    companion object {
        private const val REQ_SOURCE = 1
        /**
         * Each tab view id with its kind key; "fav" is the only key not passed to Repo.list as a
         * kind.
         */
        private val TABS = listOf(R.id.tabLive to "live", R.id.tabVod to "vod", R.id.tabSeries to "series", R.id.tabFav to "fav")
        /**
         * Cycle order for the sort button; Store keeps one choice per tab.
         */
        private val SORTS = listOf("az", "group", "year", "added", "rating", "num")
    }
}
