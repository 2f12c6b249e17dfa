/*
 * Starts the app as the launcher does: the launch intent is resolved from the manifest through the
 * package manager, and its activity class is loaded by name. With nothing saved, BrowseActivity
 * forwards to SourceActivity. With one Xtream source it shows the live list, categories and
 * countries. Each case draws the screen with native graphics at the configured 411×731 dp size and
 * writes a PNG under target/.
 */
package com.dorroren.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start as Android does it: App created, then the launcher activity resolved from the
 *  manifest. Leaves a screenshot of the first screen under target/ (the README's start command). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private var stub: Stub? = null

    @After fun down() { stub?.close() }

    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test when the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun screenshot(a: Activity, name: String) {
        val v = a.window.decorView
        // The bitmap takes the decor view's measured size.
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // PNG is lossless, so the quality value of 100 has no effect. The path is relative to the
        // working directory.
        File("target/$name").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun withNothingSavedTheSourceScreenOpens() {
        fresh()
        val browse = launch()
        assertEquals(BrowseActivity::class.java, browse.javaClass)
        val next = shadowOf(browse).nextStartedActivity
        assertEquals(SourceActivity::class.java.name, next.component?.className)
        val source = Robolectric.buildActivity(SourceActivity::class.java, next).setup().get()
        waitFor { true }
        screenshot(source, "start.png")
    }

    @Test fun withASavedSourceTheLiveListShows() {
        // The provider is kept in stub so that down() closes it. When nothing is started, down()
        // has nothing to close.
        val (s, base) = provider(); stub = s
        fresh(); xtream(base)
        val browse = launch()
        val list = browse.findViewById<RecyclerView>(R.id.list)
        val programmes = listOf("Morning Report", "Weather Watch", "Talk at Noon", "Wild Coasts", "Evening News", "Late Film")
        // live rows show the programme now once the short EPG arrives
        waitFor { texts(list).count { t -> programmes.any { t.endsWith("  $it") } } == 4 }
        // The rail alternates each label with its count. The total under All is 6.
        assertEquals(listOf("All", "6", "DE | News", "2", "FR - Cinéma", "1", "Music", "1", "UK: Sport", "2"),
            texts(browse.findViewById(R.id.catRail)))
        // Countries are listed by name with their counts, and Other comes last.
        assertEquals(listOf("All", "France 1", "Germany 2", "United Kingdom 2", "Other 1"), texts(browse.findViewById(R.id.countryBar)))
        screenshot(browse, "start-browse.png")
    }
}
