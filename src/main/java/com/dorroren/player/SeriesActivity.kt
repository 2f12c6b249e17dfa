/*
 * Shows a series taken from Session.series and Session.source: the list item's own fields appear
 * at once, then loadSeriesInfo runs on the IO dispatcher and fills in the plot, cast, images and
 * seasons. The two RowAdapters share the chosen index in season: the chips highlight it and the
 * episode list binds that season's episodes. Tapping an episode puts the whole season, as Items,
 * into Session and opens the player at that position.
 */
package com.dorroren.player

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A series' details, its season chips and the chosen season's episodes. */
class SeriesActivity : AppCompatActivity() {

    private lateinit var series: Item
    private lateinit var source: Source
    /**
     * Only seasons that have episodes, in the order loadSeriesInfo returns.
     */
    private var seasons: List<Season> = emptyList()
    /**
     * An index into [seasons], not the season number.
     */
    private var season = 0
    private lateinit var chips: RowAdapter<RecyclerView.ViewHolder>
    private lateinit var eps: RowAdapter<RecyclerView.ViewHolder>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = Session.series
        val src = Session.source
        // Without a series or a source the screen closes at once.
        if (s == null || src == null) { finish(); return }
        series = s; source = src
        setContentView(R.layout.activity_series)
        findViewById<View>(R.id.sClose).setOnClickListener { finish() }
        findViewById<TextView>(R.id.sTitle).text = s.name
        findViewById<TextView>(R.id.sMeta).text = meta(s.year, s.group, s.rating)
        ImageLoader.load(findViewById(R.id.cover), s.logo, 360, R.drawable.logo_small)

        chips = RowAdapter(R.layout.item_chip, { v -> object : RecyclerView.ViewHolder(v) {} }) { h, i ->
            (h.itemView as TextView).text = "Season ${seasons[i].n}"
            h.itemView.isSelected = i == season
            h.itemView.setOnClickListener { pick(i) }
        }
        findViewById<RecyclerView>(R.id.seasons).let {
            it.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false); it.adapter = chips }
        eps = RowAdapter(R.layout.item_episode, { v -> object : RecyclerView.ViewHolder(v) {} }) { h, i -> bindEpisode(h.itemView, i) }
        findViewById<RecyclerView>(R.id.eps).let { it.layoutManager = LinearLayoutManager(this); it.adapter = eps }

        lifecycleScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { Providers.loadSeriesInfo(src, s) }
                // The fetched year and rating replace the list values only when present.
                findViewById<TextView>(R.id.sMeta).text = meta(info.year.ifEmpty { s.year }, info.genre,
                    if (info.rating > 0) info.rating else s.rating)
                findViewById<TextView>(R.id.sPlot).text = info.plot
                findViewById<TextView>(R.id.sCast).text = listOf(
                    if (info.cast.isNotEmpty()) "Cast: ${info.cast}" else "",
                    if (info.director.isNotEmpty()) "Director: ${info.director}" else ""
                ).filter { it.isNotEmpty() }.joinToString("\n")
                if (info.backdrop.isNotEmpty()) {
                    val hero = findViewById<ImageView>(R.id.sHero)
                    hero.visibility = View.VISIBLE
                    ImageLoader.load(hero, info.backdrop, 700)
                }
                // The fetched cover is used only when the list item had no logo, so an image
                // already shown is not replaced.
                if (info.cover.isNotEmpty() && s.logo.isEmpty()) ImageLoader.load(findViewById(R.id.cover), info.cover, 360)
                // Seasons without episodes get no chip.
                seasons = info.seasons.filter { it.episodes.isNotEmpty() }
                chips.show(seasons.size)
                // Selects the first season; with no seasons the episode list is empty and sEmpty
                // shows.
                pick(0)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // After a failed fetch the list values stay on screen and the empty message shows.
                Ui.show(findViewById(R.id.sEmpty), true)
            }
        }
    }

    /**
     * Rebinding on return refreshes the watched percentages after playback; the check skips it
     * when onCreate finished early.
     */
    override fun onResume() { super.onResume(); if (::eps.isInitialized) eps.notifyDataSetChanged() }

    private fun meta(year: String, genre: String, rating: Double) =
        listOf(year, genre, if (rating > 0) "★ %.1f".format(rating) else "").filter { it.isNotEmpty() }.joinToString(" · ")

    private fun pick(i: Int) {
        season = i
        chips.notifyDataSetChanged()
        // A season index with no entry gives zero episodes.
        eps.show(seasons.getOrNull(i)?.episodes?.size ?: 0)
        Ui.show(findViewById(R.id.sEmpty), eps.count == 0)
    }

    /** The season's episodes as playable items (url = the episode's stream). */
    private fun items() = seasons[season].episodes.map {
        // The group is the series name and the order the episode number; the player saves progress
        // under these Items' keys, which bindEpisode reads back.
        Item(source.id, "series", it.id, it.title, series.name, it.img, it.url, num = it.num, order = it.num, plot = it.plot)
    }

    private fun bindEpisode(v: View, i: Int) {
        val e = seasons[season].episodes[i]
        // The whole season is rebuilt to take one item, whose index matches episodes[i].
        val item = items()[i]
        v.findViewById<TextView>(R.id.epNum).text = "E${e.num}"
        v.findViewById<TextView>(R.id.epTitle).text = e.title
        val p = Store.progressOf(item.key)
        // Example: 1,200,000 of 2,400,000 ms shows "50% watched"; with no entry or a zero duration
        // only the duration shows.
        v.findViewById<TextView>(R.id.epSub).text = listOf(e.duration,
            if (p != null && p[1] > 0) "${p[0] * 100 / p[1]}% watched" else "").filter { it.isNotEmpty() }.joinToString(" · ")
        ImageLoader.load(v.findViewById(R.id.epImg), e.img, 200)
        v.setOnClickListener {
            // The list is the whole season, so previous and next in the player walk its episodes.
            Session.list = items(); Session.index = i; Session.source = source
            startActivity(Intent(this, PlayerActivity::class.java))
        }
    }
}
