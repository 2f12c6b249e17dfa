/*
 * Fills SourceActivity's form and saves, then checks what Store holds for Xtream logins, M3U links
 * and edits, and the message shown when the input or the server is refused. The provider is
 * started so that it refuses the VLC agent, which lets the test see which agent is kept. save()
 * clicks and then waits for either outcome: success finishes the screen, and failure leaves it
 * open with busy false. The last test uses HttpURLConnection to drive the phone-entry form at the
 * address shown in a dialog.
 */
package com.dorroren.player

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Adding, checking and editing sources through SourceActivity against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class SourceActivityTest {
    private lateinit var stub: Stub
    private lateinit var base: String

    /**
     * The extra arguments make the provider reject requests that carry the VLC agent.
     */
    @Before fun up() { fresh(); provider("--refuse-ua", "VLC").let { stub = it.first; base = it.second } }
    @After fun down() = stub.close()

    private fun screen(id: String? = null): SourceActivity {
        val i = Intent(org.robolectric.RuntimeEnvironment.getApplication(), SourceActivity::class.java)
        // The "id" extra opens the screen to edit that saved source instead of adding one.
        if (id != null) i.putExtra("id", id)
        return Robolectric.buildActivity(SourceActivity::class.java, i).setup().get()
    }
    private fun SourceActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun SourceActivity.msg() = findViewById<TextView>(R.id.msg).text.toString()
    private fun SourceActivity.save() { btnSave.performClick(); waitFor { isFinishing || !busy } }

    @Test fun xtreamSourceIsCheckedSavedAndNamedAfterItsHost() {
        val a = screen()
        // The server is pasted with a path and query, and it is stored reduced to the base
        // address.
        a.type(R.id.fServer, "$base/player_api.php?username=x"); a.type(R.id.fUser, "demo"); a.type(R.id.fPass, "secret")
        a.save()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val s = Store.active!!
        assertEquals(s.id, Store.activeId)
        assertEquals(base, s.server)
        // No name was typed, so the host becomes the name.
        assertEquals("127.0.0.1", s.name)
        // the stand-in refuses VLC, so the next agent in Net's order is kept
        assertEquals("IPTVSmartersPro", s.ua)
        // The account info text goes in as the assertion message, so a failure shows it.
        assertTrue(s.info, s.info.startsWith("Active · expires"))
    }

    @Test fun emptyFieldsAndARefusedLoginSaveNothing() {
        val a = screen()
        a.save()
        assertEquals("Please fill in server, username and password.", a.msg())
        a.type(R.id.fServer, base); a.type(R.id.fUser, "demo"); a.type(R.id.fPass, "wrong")
        a.save()
        // A wrong password yields the login message, and nothing is saved.
        assertEquals("Login refused: check username and password", a.msg())
        // The port comes from freePort(), so the check fails with some message and the screen
        // stays open.
        a.type(R.id.fServer, "http://127.0.0.1:${freePort()}"); a.type(R.id.fPass, "secret")
        a.save()
        assertTrue(a.msg().isNotEmpty())
        assertFalse(a.isFinishing)
        assertTrue(Store.sources.isEmpty())
    }

    @Test fun m3uLinks() {
        val a = screen()
        a.findViewById<View>(R.id.modeM3u).performClick()
        a.type(R.id.fM3u, "127.0.0.1/playlist/demo/secret.m3u")
        a.save()
        // A link without a scheme is rejected before any request is made.
        assertEquals("Paste the full playlist link (http://…).", a.msg())
        // a get.php link carries Xtream login data
        a.type(R.id.fM3u, "$base/get.php?username=demo&password=secret&type=m3u_plus&output=m3u8")
        a.save()
        // output=m3u8 counts as HLS here, and the link becomes an xtream source.
        Store.active!!.let { assertEquals(listOf("xtream", base, "demo", "secret", "true"), listOf(it.kind, it.server, it.username, it.password, "${it.hls}")) }
        val b = screen()
        b.findViewById<View>(R.id.modeM3u).performClick()
        b.type(R.id.fName, "Plain"); b.type(R.id.fM3u, "$base/playlist/demo/secret.m3u")
        b.save()
        val s = Store.active!!
        // Other links stay m3u sources under the typed name, so two sources now exist.
        assertEquals(listOf("m3u", "Plain", "$base/playlist/demo/secret.m3u"), listOf(s.kind, s.name, s.url))
        assertEquals(2, Store.sources.size)
        val c = screen(); c.findViewById<View>(R.id.modeM3u).performClick(); c.type(R.id.fM3u, "$base/nothing.m3u"); c.save()
        // A missing playlist reports its HTTP status in the message.
        assertTrue(c.msg().contains("HTTP 404"))
    }

    @Test fun editingKeepsTheId() {
        val old = xtream(base, "Old")
        val a = screen(old.id)
        assertEquals("Edit source", a.findViewById<TextView>(R.id.srcTitle).text.toString())
        assertEquals(base, a.findViewById<EditText>(R.id.fServer).text.toString())
        a.type(R.id.fName, "Renamed")
        a.save()
        // Editing replaces the source under the same id instead of adding a second one.
        assertEquals(listOf(old.id), Store.sources.map { it.id })
        assertEquals("Renamed", Store.active!!.name)
    }

    @Test fun phoneEntryFillsTheFormAndSaves() {
        val a = screen()
        a.findViewById<View>(R.id.btnPhone).performClick()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        val shown = texts(dlg.window!!.decorView).first { it.contains("http://") }
        val u = URL(shown.substringAfterLast("\n"))
        val local = "http://127.0.0.1:${u.port}"
        fun call(path: String, form: String? = null): Pair<Int, String> {
            val c = URL(local + path).openConnection() as HttpURLConnection
            if (form != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(form.toByteArray()) } }
            // HttpURLConnection throws on getInputStream for error codes, so the error stream is
            // read when the status is not 200.
            return c.responseCode to (if (c.responseCode == 200) c.inputStream else c.errorStream).bufferedReader().readText()
        }
        // Only the token path is served, and any other path gets 404.
        assertEquals(404, call("/wrongtoken").first)
        assertTrue(call(u.path).second.contains("<form method=\"post\" action=\"${u.path}\">"))
        // The POST fills the form, saves the source, closes the dialog and finishes the screen. An
        // empty name is accepted.
        assertEquals(200, call(u.path, "name=&server=${java.net.URLEncoder.encode(base, "UTF-8")}&username=demo&password=secret").first)
        waitFor { a.isFinishing }
        assertFalse(dlg.isShowing)
        assertEquals(base, a.findViewById<EditText>(R.id.fServer).text.toString())
        assertEquals(base, Store.active!!.server)
    }
}
