/*
 * Runs PlayerActivity under Robolectric with MediaPlayer replaced by the Recording shadow.
 * Recording keeps the last URL, User-Agent header and player in companion fields. up() clears
 * state, makes every media report 600 000 ms, and puts the source with its agent into Session.
 * Each test then sets Session.list and Session.index before building the activity. The main looper
 * is advanced by hand with idle(), so buffer delays and progress saves happen at chosen moments.
 */
package com.dorroren.player

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State

/** PlayerActivity with ShadowMediaPlayer standing in for the decoder. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerActivityTest.Recording::class])
class PlayerActivityTest {
    /** Records what PlayerActivity hands to MediaPlayer.setDataSource. */
    @Implements(MediaPlayer::class)
    class Recording : ShadowMediaPlayer() {
        /**
         * The values are recorded first, and then super is called so that ShadowMediaPlayer still
         * moves through its normal states.
         */
        @Implementation
        override fun setDataSource(context: Context, uri: Uri, headers: MutableMap<String, String>?) {
            url = uri.toString(); agent = headers?.get("User-Agent"); last = this
            super.setDataSource(context, uri, headers)
        }
    }

    /**
     * These fields are shared by all tests and overwritten on every setDataSource. last is the
     * player fed most recently, which is the one in use after next or previous.
     */
    companion object { var url: String? = null; var agent: String? = null; var last: ShadowMediaPlayer? = null }

    private val src = Source(id = "p1", server = "http://127.0.0.1:9", ua = "Lavf/60.16.100")
    private fun item(kind: String, id: String) = Item("p1", kind, id, "Item $id", "Group", "", "http://127.0.0.1:9/$kind/$id.ts")
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before fun up() {
        fresh()
        // Each media gets a duration of 600 000 ms, shown as "10:00", and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        Session.source = src
    }

    @Test fun aMovieResumesWhereItStoppedAndSavesProgress() {
        val m = item("vod", "9")
        // Saved progress of 120 000 of 600 000 ms makes the player seek there before it starts.
        // Six seconds of idle time put it near 126 000, so the value saved on pause is at least
        // 125 000.
        Store.setProgress(m.key, 120_000, 600_000)
        Session.list = listOf(m); Session.index = 0
        val c = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        idle(0)
        assertEquals(State.STARTED, last!!.state)
        assertTrue(last!!.currentPositionRaw >= 120_000)
        assertEquals("10:00", c.get().findViewById<TextView>(R.id.tDur).text.toString())
        idle(6_000)
        c.pause()
        assertTrue(Store.progressOf(m.key)!![0] >= 125_000)
        assertEquals(m.key, Session.currentKey)
        assertEquals("vod" to "9", Store.lastPlayed("p1"))
    }

    @Test fun nextAndPreviousMoveThroughTheListAfterTheBuffer() {
        // With a 3 s buffer the player is prepared but held with "Buffering 3 s…", and it starts
        // only after 3 000 ms of looper time.
        Store.bufferSec = 3
        val list = listOf(item("live", "1"), item("live", "2"), item("live", "3"))
        Session.list = list; Session.index = 1
        val a = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        idle(0)
        assertEquals("Buffering 3 s…", a.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(State.PREPARED, last!!.state)
        idle(3_000)
        assertEquals(State.STARTED, last!!.state)
        a.findViewById<View>(R.id.btnNext).performClick()
        a.findViewById<View>(R.id.btnNext).performClick()
        // From index 1, two presses of next stop at 2, the end of the list, with no wrap. Two
        // presses of previous then reach 0.
        assertEquals(2, Session.index)
        assertEquals(list[2].url, url)
        // The source's ua is sent as the User-Agent header of the stream request.
        assertEquals("Lavf/60.16.100", agent)
        a.findViewById<View>(R.id.btnPrev).performClick(); a.findViewById<View>(R.id.btnPrev).performClick()
        assertEquals(0, Session.index)
        assertEquals(list[0].url, url)
        assertEquals(list[0].key, Session.currentKey)
        assertEquals("Item 1", a.findViewById<TextView>(R.id.nowName).text.toString())
    }
}
