/*
 * Plays the item at Session.index of Session.list with a MediaPlayer drawn on VideoFrame's
 * surface, and moves along that list with the previous and next buttons. Each play releases the
 * old player, records the item as current and last played, and prepares a new player
 * asynchronously; prepared seeks to saved progress and starts it after Store.bufferSec seconds
 * through the begin runnable. A one-second tick refreshes the live EPG lines or the seek bar and
 * saves progress on every fifth tick while playing. The surface callbacks and play can arrive in
 * either order, so the holder is kept in surface and attached by whichever runs second.
 */
package com.dorroren.player

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Plays Session.list[Session.index] from Session.source with the platform MediaPlayer on
 *  VideoFrame's surface; the OSD has the title, live EPG or the seek bar, and the controls. */
class PlayerActivity : AppCompatActivity(), SurfaceHolder.Callback {

    private lateinit var src: Source
    private lateinit var item: Item
    private lateinit var frame: VideoFrame
    private lateinit var spinner: ProgressBar
    private lateinit var status: TextView
    private lateinit var seek: SeekBar
    private lateinit var btnPlay: TextView
    private var mp: MediaPlayer? = null
    private var surface: SurfaceHolder? = null
    /**
     * True from onPrepared until release or an error; seeking, pausing and saving progress are
     * ignored while it is false.
     */
    private var ready = false
    /**
     * Kept across items, because prepared reapplies it to each new player.
     */
    private var muted = false
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Posted by prepared with the buffer delay; release and onPause remove it, so a stopped or
     * replaced player is never started late.
     */
    private val begin = Runnable { mp?.start(); spinner.visibility = View.GONE; status.text = ""; btnPlay.text = "Pause" }
    /**
     * Reposts itself every second until onDestroy removes it.
     */
    private val tick = object : Runnable {
        override fun run() { update(); ui.postDelayed(this, 1000) }
    }
    /**
     * Counts playing ticks since the last play; every fifth one saves progress.
     */
    private var ticks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = Session.source
        // Opened without a source, or with an index outside the list, the screen closes at once.
        if (s == null || Session.index !in Session.list.indices) { finish(); return }
        src = s
        setContentView(R.layout.activity_player)
        frame = findViewById(R.id.video)
        spinner = findViewById(R.id.spinner)
        status = findViewById(R.id.status)
        seek = findViewById(R.id.seek)
        btnPlay = findViewById(R.id.btnPlay)
        frame.surface.holder.addCallback(this)

        btnPlay.setOnClickListener { togglePause() }
        findViewById<View>(R.id.btnPrev).setOnClickListener { step(-1) }
        findViewById<View>(R.id.btnNext).setOnClickListener { step(1) }
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnMute).setOnClickListener {
            muted = !muted
            val v = if (muted) 0f else 1f; mp?.setVolume(v, v)
            (it as TextView).text = if (muted) "Unmute" else "Mute"
        }
        val buf = findViewById<TextView>(R.id.bufChip)
        buf.text = "Buffer ${Store.bufferSec} s"
        buf.setOnClickListener { buf.text = "Buffer ${Store.nextBuffer()} s" }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(b: SeekBar, p: Int, fromUser: Boolean) {
                // Only user drags update the time label; code-set progress from the tick sets the
                // label in update.
                if (fromUser) findViewById<TextView>(R.id.tCur).text = fmt(p.toLong())
            }
            override fun onStartTrackingTouch(b: SeekBar) {}
            // Seeks once, when the thumb is released, and only after prepare.
            override fun onStopTrackingTouch(b: SeekBar) { if (ready) mp?.seekTo(b.progress) }
        })
        play()
    }

    private fun play() {
        // Releasing first keeps a single MediaPlayer alive and drops a pending begin of the
        // previous item.
        release()
        item = Session.list[Session.index]
        Session.currentKey = item.key
        // This is the entry that BrowseActivity.autoResume reads on the next start.
        Store.setLastPlayed(src.id, item.kind, item.id)
        val live = item.kind == "live"
        findViewById<TextView>(R.id.nowName).text = item.name
        findViewById<TextView>(R.id.nowSub).text = item.group
        // The EPG box shows only for live channels with an EPG id; all other kinds show the seek
        // row instead.
        Ui.show(findViewById(R.id.epgBox), live && item.epg.isNotEmpty())
        Ui.show(findViewById(R.id.seekRow), !live)
        spinner.visibility = View.VISIBLE; status.text = ""
        val m = MediaPlayer()
        mp = m
        try {
            // the provider checks the agent that last worked for this source
            m.setDataSource(this, Uri.parse(item.url), mapOf("User-Agent" to src.ua.ifEmpty { Net.DEFAULT_UA }))
            // If the surface already exists it is attached now; otherwise surfaceCreated attaches
            // it later.
            surface?.let { m.setDisplay(it) }
            // Example: 1920×1080 gives an aspect of 1.777…; a zero height is ignored, so there is
            // no division by zero.
            m.setOnVideoSizeChangedListener { _, w, h -> if (h > 0) frame.setAspect(w / h.toFloat()) }
            // Returning true marks the error as handled, so MediaPlayer does not call the
            // completion listener afterwards.
            m.setOnErrorListener { _, what, extra -> fail("Playback error ($what/$extra)"); true }
            m.setOnCompletionListener { saveProgress() }
            m.setOnPreparedListener { prepared(it) }
            m.prepareAsync()
        } catch (e: Exception) { fail(e.message ?: "Cannot play this stream") }
        // The tick restarts from zero for each item; removing it first keeps two ticks from
        // running.
        ui.removeCallbacks(tick); ticks = 0; ui.post(tick)
    }

    private fun prepared(m: MediaPlayer) {
        ready = true
        if (muted) m.setVolume(0f, 0f)
        if (item.kind != "live") {
            seek.max = m.duration
            findViewById<TextView>(R.id.tDur).text = fmt(m.duration.toLong())
            // Resumes from the saved position only past 10 s; p[0] is the position and p[1] the
            // duration, as saveProgress stores them.
            Store.progressOf(item.key)?.let { p -> if (p[0] > 10_000) m.seekTo(p[0].toInt()) }
        }
        // bufferSec seconds are buffered before playback starts
        val wait = Store.bufferSec
        if (wait > 0) status.text = "Buffering $wait s…"
        // With a buffer of 0 the start is posted with no delay.
        ui.postDelayed(begin, wait * 1000L)
    }

    /**
     * Clearing ready stops seeks, pauses and progress saves on a player that has failed.
     */
    private fun fail(msg: String) { spinner.visibility = View.GONE; status.text = msg; ready = false }

    private fun togglePause() {
        val m = mp ?: return
        if (!ready) return
        if (m.isPlaying) { m.pause(); saveProgress(); btnPlay.text = "Play" } else { m.start(); btnPlay.text = "Pause" }
    }

    /** Moves through Session.list; Session.index follows. */
    private fun step(d: Int) {
        // A step out of range is ignored, so previous on the first item does nothing; the current
        // item's progress is saved before moving.
        val n = Session.index + d
        if (n !in Session.list.indices) return
        saveProgress()
        Session.index = n
        play()
    }

    private fun update() {
        val m = mp
        if (item.kind == "live") {
            // For live channels with an EPG id, the now/next lines refresh every tick, and a
            // requested EPG reply redraws them when it arrives.
            if (item.epg.isEmpty()) return
            val n = Epg.nowNext(src.id, item.id)
            findViewById<TextView>(R.id.epgNow).text = n.cur?.let { Epg.hm(it.start) + "  " + it.title } ?: ""
            findViewById<TextView>(R.id.epgNext).text = n.next?.let { "Next: " + Epg.hm(it.start) + "  " + it.title } ?: ""
            findViewById<ProgressBar>(R.id.epgPb).progress = n.pct
            if (Epg.needs(src.id, item.id)) Epg.request(src, item.id) { update() }
        } else if (m != null && ready) {
            seek.progress = m.currentPosition
            findViewById<TextView>(R.id.tCur).text = fmt(m.currentPosition.toLong())
            // The pre-increment counts only playing ticks, so progress is saved on the 5th, 10th
            // and later such ticks.
            if (m.isPlaying && ++ticks % 5 == 0) saveProgress()
        }
    }

    private fun saveProgress() {
        val m = mp ?: return
        // Nothing is stored for live items or before prepare.
        if (!ready || item.kind == "live") return
        Store.setProgress(item.key, m.currentPosition.toLong(), m.duration.toLong())
    }

    private fun release() {
        ui.removeCallbacks(begin)
        mp?.release(); mp = null; ready = false
    }

    override fun onPause() {
        super.onPause()
        // Before prepare there is nothing to pause; the pending begin is dropped so playback does
        // not start while the screen is hidden, and the user resumes with Play.
        if (!ready) return
        ui.removeCallbacks(begin); saveProgress(); mp?.pause(); btnPlay.text = "Play"
    }

    override fun onDestroy() { ui.removeCallbacks(tick); release(); super.onDestroy() }

    override fun surfaceCreated(holder: SurfaceHolder) { surface = holder; mp?.setDisplay(holder) }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    /**
     * Detaching stops the player from drawing to a surface that is gone; surfaceCreated attaches
     * the new one.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) { surface = null; mp?.setDisplay(null) }

    private fun fmt(ms: Long): String {
        // Example: 3,725,000 ms is 3725 s, shown as "1:02:05"; 65,000 ms gives "1:05".
        val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%d:%02d".format(m, ss)
    }
}
