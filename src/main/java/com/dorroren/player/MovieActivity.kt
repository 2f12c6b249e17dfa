/*
 * Shows one movie's detail screen from the movie and source held in Session, then fills in richer
 * details from Providers.loadVodInfo on a background thread. The play and favorite buttons read
 * and write progress and favorites in Store through syncButtons, which runs again in onResume so
 * returning from PlayerActivity shows the latest resume point.
 */
package com.dorroren.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MovieActivity : AppCompatActivity() {

    private lateinit var item: Item
    private lateinit var play: TextView
    private lateinit var fav: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val movie = Session.movie
        val source = Session.source
        // Without both Session values there is nothing to show, so the screen closes before any
        // layout or lateinit field is set.
        if (movie == null || source == null) { finish(); return }
        item = movie
        setContentView(R.layout.activity_movie)

        play = findViewById(R.id.mPlay)
        fav = findViewById(R.id.mFav)
        findViewById<ImageButton>(R.id.mClose).setOnClickListener { finish() }

        findViewById<TextView>(R.id.mTitle).text = movie.name
        // Empty parts are dropped before joining, e.g. year "2019", rating 0 and group "Drama"
        // give "2019 · Drama".
        findViewById<TextView>(R.id.mMeta).text = listOf(
            movie.year,
            if (movie.rating > 0) "★ %.1f".format(movie.rating) else "",
            movie.group
        ).filter { it.isNotEmpty() }.joinToString(" · ")
        findViewById<TextView>(R.id.mPlot).text = "Loading…"
        ImageLoader.load(findViewById(R.id.mPoster), movie.logo, 360, R.drawable.logo_small)

        play.setOnClickListener { startActivity(Intent(this, PlayerActivity::class.java)) }
        fav.setOnClickListener { Store.toggleFav(item.key); syncButtons() }
        syncButtons()
        play.requestFocus()

        // lifecycleScope cancels this load when the activity is destroyed; only the provider call
        // runs on IO, and the view updates run back on the main thread.
        lifecycleScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { Providers.loadVodInfo(source, movie) }
                findViewById<TextView>(R.id.mPlot).text = info.plot
                // Provider values win over the movie's own, e.g. duration "00:42:10" shows as
                // "42:10", and the movie's rating is used only when the provider gives none.
                findViewById<TextView>(R.id.mMeta).text = listOf(
                    info.year.ifEmpty { movie.year },
                    info.duration.removePrefix("00:"),
                    info.genre,
                    if (info.rating > 0) "★ %.1f".format(info.rating)
                    else if (movie.rating > 0) "★ %.1f".format(movie.rating) else "",
                    info.country
                ).filter { it.isNotEmpty() }.joinToString(" · ")
                findViewById<TextView>(R.id.mCast).text = listOf(
                    if (info.cast.isNotEmpty()) "Cast: ${info.cast}" else "",
                    if (info.director.isNotEmpty()) "Director: ${info.director}" else ""
                ).filter { it.isNotEmpty() }.joinToString("\n")
                if (info.backdrop.isNotEmpty()) {
                    val hero = findViewById<ImageView>(R.id.mHero)
                    hero.visibility = View.VISIBLE
                    ImageLoader.load(hero, info.backdrop, 700)
                }
                // The provider cover replaces the poster only when the movie had no logo of its
                // own.
                if (info.cover.isNotEmpty() && movie.logo.isEmpty())
                    ImageLoader.load(findViewById(R.id.mPoster), info.cover, 360)
                // The trailer button appears only off TV and only for 6 to 20 word characters or
                // hyphens, which is then placed into the watch URL.
                if (!Ui.isTv(this@MovieActivity) && info.trailer.matches(Regex("^[\\w-]{6,20}$"))) {
                    val t = findViewById<TextView>(R.id.mTrailer)
                    t.visibility = View.VISIBLE
                    t.setOnClickListener {
                        try { startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=${info.trailer}"))) } catch (_: Exception) {}
                    }
                }
            } catch (e: Exception) {
                // Cancellation must propagate so the coroutine stops; any other failure just
                // clears the "Loading…" text.
                if (e is CancellationException) throw e
                findViewById<TextView>(R.id.mPlot).text = ""
            }
        }
    }

    override fun onResume() { super.onResume(); syncButtons() }

    private fun syncButtons() {
        val p = Store.progressOf(item.key)
        // A saved position must pass 10,000 ms to offer resuming, e.g. 125,000 ms shows "Resume
        // 2:05".
        play.text = if (p != null && p[0] > 10_000) "▶  Resume ${fmt(p[0])}" else "▶  Play"
        fav.text = if (Store.isFav(item.key)) "★  In favorites" else "☆  Favorite"
    }

    private fun fmt(ms: Long): String {
        // Whole seconds are split into hours, minutes and seconds, e.g. 3,725,000 ms gives
        // 1:02:05.
        val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%d:%02d".format(m, ss)
    }
}
