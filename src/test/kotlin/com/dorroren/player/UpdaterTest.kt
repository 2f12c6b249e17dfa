/*
 * Tests self-update end to end. Each test starts an update-feed process serving a generated APK
 * under a chosen version code, builds BrowseActivity and drives the offer dialog by running the
 * main looper. Helpers read the latest AlertDialog, open the drawer's "Check for update" entry,
 * and wait for started intents or toasts. The feed process, the activity and the "dorroren_update"
 * preferences, whose "skip" and "last" keys steer automatic checks, carry state from step to step.
 */
package com.dorroren.player

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Self-update through BrowseActivity against the update-feed stand-in on app.updates.example:443. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Nullable so down() and feed() can close whatever is running, and so a test can stop the feed
     * partway through.
     */
    private var feed: Stub? = null
    private val apk = File("target/feed/dorroren-1.2.0.apk")
    private lateinit var a: BrowseActivity

    @Before fun up() {
        fresh()
        // Rewritten before each test as 300,000 bytes cycling through 0..250, so the final byte
        // comparison checks a full, non-trivial download.
        apk.parentFile.mkdirs(); apk.writeBytes(ByteArray(300_000) { (it % 251).toByte() })
    }
    @After fun down() { feed?.close() }

    /**
     * Closes any previous feed first, so only one feed runs at a time.
     */
    private fun feed(code: Int, vararg extra: String) {
        feed?.close()
        feed = Stub("python3", "stubs/update_feed.py", "--apk", apk.path, "--code", "$code", "--name", "1.2.0", "--notes", "Faster lists", *extra)
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun offered(): AlertDialog {
        // The "Version" prefix tells the update offer apart from any other dialog.
        waitFor { dialog()?.isShowing == true && dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Version") }
        return dialog()!!
    }
    private fun checkFromMenu() {
        // Clears recorded dialogs so offered() waits for the new offer, not the earlier one.
        ShadowDialog.reset()
        a.findViewById<View>(R.id.btnMenu).performClick()
        clickText(a.findViewById(R.id.drawerList), "Check for update")
    }
    private fun awaitStarted(action: String): Intent {
        var i: Intent? = null
        // nextStartedActivity takes started intents in order, so any with a different action are
        // consumed and skipped.
        waitFor { i = shadowOf(a).nextStartedActivity; i?.action == action }
        return i!!
    }
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }
    private fun prefs() = a.getSharedPreferences("dorroren_update", Context.MODE_PRIVATE)

    @Test fun theStartCheckOffersANewerBuildThatInstallsOnceAllowed() {
        feed(3)
        a = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val d = offered()
        assertEquals("Version 1.2.0 is available (you have 1.1.0).\n\nFaster lists",
            d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // installs are not allowed yet: the unknown-sources settings open instead
        assertEquals("package:com.dorroren.player.legacy", awaitStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).data.toString())
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        checkFromMenu()
        offered().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val install = awaitStarted(Intent.ACTION_VIEW)
        assertEquals("content://com.dorroren.player.legacy.fileprovider/updates/update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(apk.readBytes(), File(a.cacheDir, "updates/update.apk").readBytes())
    }

    @Test fun mismatchSkipNoneAndThrottle() {
        // The toast below shows that the served APK fails this checksum.
        feed(3, "--sha256", "00".repeat(32))
        a = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        offered().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("Update failed: checksum mismatch")
        // "Skip" remembers the code: the next automatic check stays quiet, a forced one still offers it
        checkFromMenu()
        offered().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The neutral button is "Skip", which stores the offered code 3.
        waitFor { prefs().getInt("skip", 0) == 3 }
        // Removing "last" lifts the throttle. The automatic check then fetches but returns null
        // because code 3 is skipped, while a forced check still offers it.
        prefs().edit().remove("last").commit()
        assertNull(Updater.check(a, false))
        assertNotNull(Updater.check(a, true))
        // Code 2 is not newer than the running 1.1.0, so the menu check reports the latest
        // version.
        feed(2)
        checkFromMenu()
        toast("You have the latest version (1.1.0).")
        // within 12 hours an automatic check does not fetch, even with the feed gone
        feed?.close(); feed = null
        // The menu check just before sets the throttle, so the unforced check returns null without
        // a fetch. The forced check tries to fetch and throws IOException.
        assertNull(Updater.check(a, false))
        try { Updater.check(a, true); throw AssertionError("fetched nothing") } catch (e: IOException) {}
    }
}
