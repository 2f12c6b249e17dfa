/*
 * Lets the user add or edit a playlist source, either as Xtream login details or as a single M3U
 * link, checks it over the network and then saves it. onCreate links the views and, when an "id"
 * extra matches a stored source, fills in the form, then shows the pane for that kind. save reads
 * only the visible pane and passes its values to submit, which checks them, runs the connection
 * test on Dispatchers.IO, then stores the source and finishes with RESULT_OK. The phone path
 * serves a local PhoneServer shown as a QR code, fills the form from what it receives and calls
 * the same submit.
 */
package com.dorroren.player

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Add/edit source screen with a connection check before saving. */
class SourceActivity : AppCompatActivity() {

    private lateinit var fName: EditText
    private lateinit var fServer: EditText
    private lateinit var fUser: EditText
    private lateinit var fPass: EditText
    private lateinit var fM3u: EditText
    private lateinit var fHls: CheckBox
    private lateinit var msg: TextView
    lateinit var btnSave: TextView
    private lateinit var paneX: LinearLayout
    private lateinit var paneM: LinearLayout
    private lateinit var modeX: TextView
    private lateinit var modeM: TextView

    /**
     * The source being edited, or null when adding; only its id is carried into the new Source
     * that submit builds.
     */
    private var editing: Source? = null
    /**
     * Either "xtream" or "m3u"; it decides which pane is visible and which fields save reads.
     */
    private var mode = "xtream"
    /**
     * phone and qrDialog exist only while the QR dialog is open, and stopPhone clears both.
     */
    private var phone: PhoneServer? = null
    private var qrDialog: AlertDialog? = null
    var busy = false            // blocks a second submit while one is running

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_source)

        fName = findViewById(R.id.fName)
        fServer = findViewById(R.id.fServer)
        fUser = findViewById(R.id.fUser)
        fPass = findViewById(R.id.fPass)
        fM3u = findViewById(R.id.fM3u)
        fHls = findViewById(R.id.fHls)
        msg = findViewById(R.id.msg)
        btnSave = findViewById(R.id.btnSave)
        paneX = findViewById(R.id.paneX)
        paneM = findViewById(R.id.paneM)
        modeX = findViewById(R.id.modeXtream)
        modeM = findViewById(R.id.modeM3u)

        // With no extra, or an id not found in Store.sources, the screen stays an empty add form
        // in xtream mode.
        intent.getStringExtra("id")?.let { id ->
            Store.sources.find { it.id == id }?.let { s ->
                editing = s
                findViewById<TextView>(R.id.srcTitle).setText(R.string.edit_source)
                fName.setText(s.name)
                if (s.kind == "m3u") { mode = "m3u"; fM3u.setText(s.url) }
                else {
                    fServer.setText(s.server); fUser.setText(s.username)
                    fPass.setText(s.password); fHls.isChecked = s.hls
                }
            }
        }

        modeX.setOnClickListener { setMode("xtream") }
        modeM.setOnClickListener { setMode("m3u") }
        btnSave.setOnClickListener { save() }
        findViewById<View>(R.id.btnCancel).setOnClickListener { finish() }
        findViewById<View>(R.id.btnPhone).setOnClickListener { startPhone() }

        // This runs after the fields are filled in, so the visible pane matches the loaded
        // source's kind.
        setMode(mode)
    }

    private fun setMode(m: String) {
        mode = m
        // The chosen mode's pane and tab are shown as selected and the other tab gets the second
        // colour; any old message is cleared.
        Ui.show(paneX, m == "xtream"); Ui.show(paneM, m == "m3u")
        modeX.isSelected = m == "xtream"; modeM.isSelected = m == "m3u"
        modeX.setTextColor(if (m == "xtream") 0xFFE9EBF2.toInt() else 0xFF8B91A5.toInt())
        modeM.setTextColor(if (m == "m3u") 0xFFE9EBF2.toInt() else 0xFF8B91A5.toInt())
        setMsg("", false)
    }

    fun setMsg(t: String, bad: Boolean) {
        // With bad set to true the first colour marks an error; otherwise the second colour shows
        // a status such as "Checking…".
        msg.text = t; msg.setTextColor(if (bad) 0xFFFF5C74.toInt() else 0xFFFF7A2B.toInt())
    }

    private fun save() {
        val name = fName.text.toString().trim()
        // All values are trimmed, and the hidden pane's fields are passed empty, so text left in
        // the other pane is ignored.
        if (mode == "xtream") submit(name, "xtream", fServer.text.toString().trim(),
            fUser.text.toString().trim(), fPass.text.toString().trim(), "", fHls.isChecked)
        else submit(name, "m3u", "", "", "", fM3u.text.toString().trim(), false)
    }

    /** Checks the source on a background thread, then saves it and closes. */
    private fun submit(name: String, kind: String, server: String, user: String,
                       pass: String, url: String, hls: Boolean) {
        if (busy) return
        // These are local copies because an M3U link may be turned into an Xtream submission
        // below.
        var k = kind; var srv = server; var u = user; var p = pass; var h = hls
        if (k == "m3u") {   // a playlist link that carries Xtream login data becomes an Xtream source
            if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(url)) {
                setMsg("Paste the full playlist link (http://…).", true); return }
            // When fromM3uUrl finds login data, the kind changes to xtream, and HLS is on if
            // either the checkbox or the link asked for it.
            Providers.fromM3uUrl(url)?.let { x -> k = "xtream"; srv = x.server; u = x.username; p = x.password; h = h || x.hls }
        }
        // This runs after the conversion, so a converted link must also yield all three values.
        if (k == "xtream" && (srv.isEmpty() || u.isEmpty() || p.isEmpty())) {
            setMsg("Please fill in server, username and password.", true); return }
        // The form is locked here and unlocked only in the catch block, because a successful check
        // closes the screen.
        busy = true; btnSave.isEnabled = false; setMsg("Checking…", false)
        val s = Source(editing?.id ?: "", k, name)
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    if (k == "xtream") {
                        s.server = Providers.xtreamBase(srv); s.username = u; s.password = p; s.hls = h
                        val login = Providers.xtreamLogin(s); s.ua = login.ua; s.info = login.info
                        if (s.name.isEmpty()) s.name = URL(s.server).host
                    } else {
                        s.url = url
                        // If the link cannot be parsed or has no host, the !! throws inside the
                        // try and the name becomes "Playlist".
                        if (s.name.isEmpty()) s.name = try { URL(url).host!! } catch (e: Exception) { "Playlist" }
                        Providers.loadM3u(s)
                    }
                }
                // A new id, the first 8 characters of a random UUID, is made only after the check
                // succeeds, so a failed add creates none.
                if (s.id.isEmpty()) s.id = UUID.randomUUID().toString().take(8)
                // This is called with the final id before saving, which for an edit is the
                // existing source's id.
                Repo.forget(this@SourceActivity, s.id)
                Store.saveSource(s)
                // The toast adds the login info after a dash only when there is some.
                Ui.toast(this@SourceActivity, "✔ ${s.name}" + if (s.info.isNotEmpty()) " – ${s.info}" else "")
                setResult(RESULT_OK)
                finish()
            } catch (e: Exception) {
                // a cancellation is rethrown, not shown as an error
                if (e is CancellationException) throw e
                // An exception without a message shows its class name instead of a blank line.
                val em = e.message ?: e.javaClass.simpleName
                setMsg(em, true); busy = false; btnSave.isEnabled = true
            }
        }
    }

    // ---- Enter on phone via QR code ----
    private fun startPhone() {
        // Any earlier server and dialog are stopped first, so at most one runs.
        stopPhone()
        val ps = PhoneServer { f -> onPhoneData(f) }
        // If start fails, only an error is shown and phone stays null, so nothing needs stopping
        // later.
        if (!ps.start()) {
            setMsg("No Wi-Fi / local network address found. Connect to your home network, or type the codes here.", true)
            return
        }
        phone = ps
        val pad = Ui.dp(this, 20)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, Ui.dp(this@SourceActivity, 10), pad, 0) }
        val qr = ImageView(this).apply {
            setImageBitmap(PhoneServer.qr(ps.url, 600)); setBackgroundColor(0xFFFFFFFF.toInt()); setPadding(12, 12, 12, 12)
        }
        val sz = Ui.dp(this, 260)
        box.addView(qr, LinearLayout.LayoutParams(sz, sz).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL })
        box.addView(TextView(this).apply {
            text = "Scan with your phone camera (same Wi-Fi), type your details on the phone, press Send.\n\n${ps.url}"
            setTextColor(0xFFCFD3E0.toInt()); textSize = 13f; gravity = android.view.Gravity.CENTER
            setPadding(0, Ui.dp(this@SourceActivity, 12), 0, 0)
        })
        qrDialog = AlertDialog.Builder(this)
            .setTitle("Enter with your phone").setView(box)
            .setNegativeButton(R.string.cancel) { _, _ -> stopPhone() }
            .setOnCancelListener { stopPhone() }
            .show()
    }
    /**
     * Each step checks for null, so calling it with nothing open, as onDestroy may, does nothing.
     */
    private fun stopPhone() { phone?.stop(); phone = null; qrDialog?.dismiss(); qrDialog = null }
    private fun onPhoneData(f: Map<String, String>) {
        stopPhone()
        // Missing keys become empty strings, which submit then rejects for an Xtream entry that
        // has no server, username or password.
        val nm = f["name"] ?: ""; fName.setText(nm)
        val m3u = f["url"] ?: ""
        // A non-empty "url" chooses the M3U path; otherwise the Xtream fields are used.
        if (m3u.isNotEmpty()) { setMode("m3u"); fM3u.setText(m3u); submit(nm, "m3u", "", "", "", m3u, false) }
        else {
            setMode("xtream"); fServer.setText(f["server"] ?: ""); fUser.setText(f["username"] ?: ""); fPass.setText(f["password"] ?: "")
            // HLS is not sent from the phone, so the current checkbox value is used.
            submit(nm, "xtream", f["server"] ?: "", f["username"] ?: "", f["password"] ?: "", "", fHls.isChecked)
        }
    }
    override fun onDestroy() { stopPhone(); super.onDestroy() }
}
