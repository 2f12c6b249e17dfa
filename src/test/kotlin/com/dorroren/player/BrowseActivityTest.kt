/*
 * Drives BrowseActivity through Robolectric against a local provider at the base address returned
 * by provider(), checking what the list shows after country, category, search, tab and sort
 * choices, and what taps write into Store and Session. Each test starts from fresh() in up(),
 * registers its sources with xtream(), then builds the screen with start(), which waits until the
 * adapter holds the expected number of items. Assertions read the adapter's items, not the drawn
 * rows, while clicks go through real views found by id. down() closes the provider after every
 * test, whether it passed or failed.
 */
package com.dorroren.player

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** BrowseActivity against the provider stand-in: lists, filters, favourites, sources, settings. */
@RunWith(RobolectricTestRunner::class)
class BrowseActivityTest {
    private lateinit var stub: Stub
    private lateinit var base: String

    /**
     * The pair from provider() is split here: the first part is closed in down(), and the second
     * is the base address each test hands to xtream().
     */
    @Before fun up() { fresh(); provider().let { stub = it.first; base = it.second } }
    @After fun down() = stub.close()

    /**
     * The default of 6 is the live item count one source yields from this provider. A test
     * expecting another count, such as the single cached row, passes it. The screen is returned
     * only once that count is reached.
     */
    private fun start(size: Int = 6) = Robolectric.buildActivity(BrowseActivity::class.java).setup().get().also { a -> waitFor { shown(a).size == size } }
    /**
     * Names come from the adapter's items, which are the filtered and sorted list, so the check
     * does not depend on which rows have been laid out.
     */
    private fun shown(a: BrowseActivity) = (a.findViewById<RecyclerView>(R.id.list).adapter as ItemAdapter).items.map { it.name }
    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and !! then
     * fails the test at that point.
     */
    private fun row(a: BrowseActivity, id: Int, i: Int) = a.findViewById<RecyclerView>(id).findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * nextStartedActivity pops the latest intent recorded by the shadow, and !! requires it to
     * name an explicit component.
     */
    private fun started(a: BrowseActivity) = shadowOf(a).nextStartedActivity.component!!.className

    @Test fun aStaleCachedListShowsWhenTheNetworkFails() {
        // The address uses a port from freePort(), so the network fetch is expected to fail.
        val src = xtream("http://127.0.0.1:${freePort()}")
        val cached = listOf(Item(src.id, "live", "7", "Cached One", "News", "", "http://x/7.ts"))
        // The snapshot is written with at = 0, the oldest possible time, so it is certainly stale,
        // and it is already on disk when the screen opens.
        ListCache.write(fresh(), src.id, "live", ListData(cached, listOf("News"), at = 0))
        Store.saveSource(src)
        val a = start(1)
        assertEquals(listOf("Cached One"), shown(a))
        // The toast only appears after the failed network attempt, so the test waits for it
        // instead of asserting at once.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test fun countryCategorySearchAndSortNarrowAndOrder() {
        xtream(base)
        val a = start()
        // The country label is the name followed by its count. Picking Germany leaves two items,
        // and the rail becomes All and the single DE category, each with a count, which gives four
        // texts.
        clickText(a.findViewById(R.id.countryBar), "Germany 2")
        assertEquals(listOf("Tagesblick 24", "Rhein Info"), shown(a))
        waitFor { texts(a.findViewById(R.id.catRail)) == listOf("All", "2", "DE | News", "2") }
        clickText(a.findViewById(R.id.countryBar), "All")
        // Back on All the rail has five rows: All and four categories. Index 4 is therefore the
        // last category, the sport one that holds the two Pitchside items.
        waitFor { a.findViewById<RecyclerView>(R.id.catRail).childCount == 5 }
        row(a, R.id.catRail, 4).performClick()
        assertEquals(listOf("Pitchside One", "Pitchside Two"), shown(a))
        // The search ignores case, so "TWO" finds "Pitchside Two". Clearing it afterwards keeps
        // the vod check below free of the filter.
        a.findViewById<EditText>(R.id.search).setText("TWO")
        assertEquals(listOf("Pitchside Two"), shown(a))
        a.findViewById<EditText>(R.id.search).setText("")
        a.findViewById<View>(R.id.tabVod).performClick()
        waitFor { shown(a).size == 3 }
        assertEquals("vod", Store.lastKind)
        assertEquals(listOf("Red Corridor", "Iron Harbor", "Quiet Orchard"), shown(a))  // added, newest first
        // One press stores "rating" for the vod kind and turns the order from newest added to
        // highest rated. The vod list is laid out as a grid.
        a.findViewById<View>(R.id.sortBtn).performClick()
        assertEquals("rating", Store.sortFor("vod"))
        assertEquals(listOf("Quiet Orchard", "Iron Harbor", "Red Corridor"), shown(a))
        assertTrue((a.findViewById<RecyclerView>(R.id.list).adapter as ItemAdapter).grid)
    }

    @Test fun favouritesCollectEveryKind() {
        val src = xtream(base)
        val a = start()
        // performLongClick returns true when the long press is handled. Here it favourites row 0,
        // the live item Tagesblick 24. The vod item 1003 is favourited directly in Store, using
        // the key form sourceId:kind:id.
        assertTrue(row(a, R.id.list, 0).performLongClick())
        Store.toggleFav("${src.id}:vod:1003")
        a.findViewById<View>(R.id.tabFav).performClick()
        waitFor { shown(a) == listOf("Quiet Orchard", "Tagesblick 24") }
        // Row 1 of the favourites is the channel, and its star removes it again, leaving only the
        // movie.
        row(a, R.id.list, 1).findViewById<View>(R.id.star).performClick()
        waitFor { shown(a) == listOf("Quiet Orchard") }
    }

    @Test fun openingItemsSetsTheSession() {
        val src = xtream(base)
        val a = start()
        // Row 0 is live item 101. The tap starts PlayerActivity and fills Session with the source,
        // the whole list and index 0.
        row(a, R.id.list, 0).performClick()
        assertEquals(PlayerActivity::class.java.name, started(a))
        assertEquals(listOf(src.id, "101", "0"), listOf(Session.source!!.id, Session.list[Session.index].id, "${Session.index}"))
        // the preview pane of the chosen channel: now, next and the coming programmes
        waitFor { a.findViewById<TextView>(R.id.pvNext).text.startsWith("Next  ") }
        assertEquals("Tagesblick 24", a.findViewById<TextView>(R.id.pvName).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.pvNowTitle).text.isNotEmpty())
        a.findViewById<View>(R.id.tabVod).performClick()
        waitFor { shown(a).size == 3 }
        row(a, R.id.list, 1).performClick()
        // Robolectric records started activities but does not launch them, so MovieActivity is
        // built here from the captured intent.
        val movie = Robolectric.buildActivity(MovieActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals("Iron Harbor", Session.movie!!.name)
        waitFor { movie.findViewById<TextView>(R.id.mCast).text.isNotEmpty() }
        assertEquals("A dock worker uncovers a smuggling ring in a storm-bound port.", movie.findViewById<TextView>(R.id.mPlot).text.toString())
        // The meta line joins year, duration, genre, rating behind ★, and country with " · ".
        assertEquals("2021 · 01:52:00 · Action · ★ 7.4 · USA", movie.findViewById<TextView>(R.id.mMeta).text.toString())
        assertEquals("Cast: Leon Brandt, Ivy Osei\nDirector: Mara Quist", movie.findViewById<TextView>(R.id.mCast).text.toString())
        movie.findViewById<View>(R.id.mFav).performClick()
        assertTrue(Store.isFav("${src.id}:vod:1001"))
    }

    @Test fun switchingAndRemovingSources() {
        val first = xtream(base, "First"); val second = xtream(base, "Second")
        // Saving a source makes it the active one, so the first source is set active again by
        // hand.
        Store.activeId = first.id
        val a = start()
        a.findViewById<View>(R.id.btnMenu).performClick()
        // The drawer marks an inactive source with "○ ". Picking one changes activeId at once, and
        // the list then reloads for the new source.
        clickText(a.findViewById(R.id.drawerList), "○ Second")
        assertEquals(second.id, Store.activeId)
        waitFor { Repo.peek(second.id, "live") != null && shown(a).size == 6 }
        a.findViewById<View>(R.id.btnMenu).performClick()
        // Removing a source clears its in-memory list and deletes its cache file
        // lists/<id>_live.bin.
        clickText(a.findViewById(R.id.drawerList), "Remove")   // the first source's row
        assertEquals(listOf(second.id), Store.sources.map { it.id })
        assertNull(Repo.peek(first.id, "live"))
        assertFalse(File(a.filesDir, "lists/${first.id}_live.bin").exists())
    }

    @Test fun settingsAndAutoResume() {
        val src = xtream(base)
        Store.autoResume = true
        Store.setLastPlayed(src.id, "live", "201")
        // With auto-resume on and live item 201 saved as last played, opening the browse screen
        // starts the player on that item directly.
        val a = start()
        assertEquals(PlayerActivity::class.java.name, started(a))
        assertEquals("Pitchside One", Session.list[Session.index].name)
        a.findViewById<View>(R.id.btnMenu).performClick()
        val drawer = a.findViewById<View>(R.id.drawerList)
        // Each click rewrites the buffer label, so the second click targets the new text. The
        // buffer moves from 0 to 3 to 5 s.
        clickText(drawer, "Buffer: 0 s"); clickText(drawer, "Buffer: 3 s")
        assertEquals(5, Store.bufferSec)
        clickText(drawer, "Auto-resume: on")
        assertFalse(Store.autoResume)
        // Wiping asks for confirmation first. After the positive button, sources are empty, the
        // buffer is back to 0, and the source screen opens.
        clickText(drawer, "Wipe all data")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { Store.sources.isEmpty() }
        assertEquals(0, Store.bufferSec)
        assertEquals(SourceActivity::class.java.name, started(a))
    }
}
