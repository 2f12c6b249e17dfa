/*
 * Opens the single series the provider lists by presetting lastKind to "series" before
 * BrowseActivity is built. SeriesActivity is then built from the intent that tap started, and its
 * seasons, episodes and detail text are checked. The first season shows two episodes. Tapping the
 * second season swaps in its three episodes, and tapping one starts PlayerActivity with Session
 * holding that episode. The episode URL is built from the base address, the login and the episode
 * id.
 */
package com.dorroren.player

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A series from the provider stand-in, opened from BrowseActivity. */
@RunWith(RobolectricTestRunner::class)
class SeriesActivityTest {
    /**
     * The provider is started when the test class is constructed, before fresh() runs in the test,
     * and down() closes it.
     */
    private val stub = provider()
    @After fun down() = stub.first.close()

    @Test fun seasonsListTheirEpisodesAndAnEpisodePlays() {
        fresh()
        val src = xtream(stub.second)
        Store.lastKind = "series"
        val browse = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val list = browse.findViewById<RecyclerView>(R.id.list)
        waitFor { list.childCount == 1 }
        list.getChildAt(0).performClick()
        val a = Robolectric.buildActivity(SeriesActivity::class.java, shadowOf(browse).nextStartedActivity).setup().get()
        val seasons = a.findViewById<RecyclerView>(R.id.seasons)
        val eps = a.findViewById<RecyclerView>(R.id.eps)
        // The first season is selected on open, giving two season rows and its two episodes.
        waitFor { seasons.childCount == 2 && eps.childCount == 2 }
        assertEquals("Two detectives work the city's quietest hours.", a.findViewById<TextView>(R.id.sPlot).text.toString())
        assertEquals("2019 · Crime · ★ 8.1", a.findViewById<TextView>(R.id.sMeta).text.toString())
        seasons.getChildAt(1).performClick()
        waitFor { eps.childCount == 3 }
        // An episode row shows number, title and duration.
        assertEquals(listOf("E1", "Return", "00:50:00"), texts(eps.getChildAt(0)))
        eps.getChildAt(1).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val ep = Session.list[Session.index]
        assertEquals(listOf("series", "Crossing", "${stub.second}/series/demo/secret/50022.mp4", src.id),
            listOf(ep.kind, ep.name, ep.url, Session.source!!.id))
        assertEquals(View.GONE, a.findViewById<View>(R.id.sEmpty).visibility)
    }
}
