/*
 * Decides whether a newer build is offered, downloads it and launches the platform package
 * installer. run starts a lifecycle coroutine that calls check on the IO dispatcher, and a
 * non-null Info goes to offer, whose buttons lead to download or skip. download calls fetch off
 * the main thread, posts percentage updates back to the UI, then calls install on success. The
 * only shared state is one private preferences file holding the last fetch time and the skipped
 * versionCode, which check reads and check and skip write.
 */
package com.dorroren.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Self-updater. It checks a remote version file; when a newer build exists it offers to
 * download the APK and hand it to the system installer. The APK URL is rejected unless it is
 * on the SAME host and scheme as the feed (an off-host update link is treated as a compromised
 * feed), then verified against an optional SHA-256 before install. */
object Updater {
    private const val ENDPOINT = "https://app.updates.example/version.json"
    /**
     * 12 × 3,600,000 ms = 43,200,000 ms; check compares the time elapsed since the stored "last"
     * value against this.
     */
    private const val EVERY_MS = 12L * 3600_000L                 // auto-check at most twice a day

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("dorroren_update", Context.MODE_PRIVATE)

    /**
     * Parsed update record; url is already an absolute string, and sha256 and notes are empty when
     * the feed omits them.
     */
    class Info(val code: Int, val name: String, val url: String, val sha256: String, val notes: String)

    /**
     * Always true while ENDPOINT is a non-blank constant; run and check both return early when it
     * is false.
     */
    val enabled get() = ENDPOINT.isNotBlank()

    /** Returns the available update (or null). [force] ignores the skipped-version memory AND
     * the 12h throttle. Must run off the main thread. */
    fun check(c: Context, force: Boolean): Info? {
        if (!enabled) return null
        val p = prefs(c)
        val now = System.currentTimeMillis()
        // With no stored time the default 0 makes the difference huge, so a first run always goes
        // to the network.
        if (!force && now - p.getLong("last", 0L) < EVERY_MS) return null
        val r = Net.open(ENDPOINT, "DorroRenPlayer/${BuildConfig.VERSION_NAME}", 15000)
        val body = try {
            // This return yields null, but the finally still closes the response; the timestamp is
            // not written for a non-2xx reply, so the next non-forced call retries.
            if (r.code !in 200..299) return null
            r.stream!!.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            r.close()
        }
        // Written before parsing, so a malformed body or a rejected URL still counts against the
        // throttle.
        p.edit().putLong("last", now).apply()                    // record the successful fetch
        // A missing "mobile-old" object gives null, while a body that is not a JSON object throws,
        // which run reports as a failure.
        val d = JsonParser.parseString(body).asJsonObject.getAsJsonObject(BuildConfig.VARIANT) ?: return null
        val code = d.get("versionCode")?.asInt ?: return null
        if (code <= BuildConfig.VERSION_CODE) return null
        // Only the one most recently skipped code is remembered, so any higher code is offered
        // again.
        if (!force && p.getInt("skip", 0) == code) return null
        // allow relative URLs ("/downloads/x.apk"), but reject any absolute URL pointing off the
        // feed's host (or using another scheme) · an attacker controlling version.json must not be
        // able to redirect the download to a file they host.
        val resolved = URL(URL(ENDPOINT), d.get("url")?.asString ?: return null)
        val feed = URL(ENDPOINT)
        if (resolved.host != feed.host || resolved.protocol != feed.protocol) return null
        val url = resolved.toString()
        return Info(code, d.get("versionName")?.asString ?: code.toString(), url,
            d.get("sha256")?.asString ?: "", d.get("notes")?.asString ?: "")
    }

    /**
     * Stores the code that check compares against; a later skip overwrites it.
     */
    fun skip(c: Context, i: Info) = prefs(c).edit().putInt("skip", i.code).apply()

    /** Checks for an update in the background and offers it; [manual] also reports "off",
     * "none" and failures by toast. */
    fun run(a: AppCompatActivity, manual: Boolean) {
        if (!enabled) {
            if (manual) Ui.toast(a, a.getString(R.string.update_off))
            return
        }
        a.lifecycleScope.launch {
            // Any exception from check, including network or JSON errors, lands here; automatic
            // runs stay silent.
            val info = try {
                withContext(Dispatchers.IO) { check(a, manual) }
            } catch (e: Exception) {
                if (manual) Ui.toast(a, a.getString(R.string.update_fail))
                return@launch
            }
            // The activity may have closed while the IO work ran, so no toast or dialog is shown
            // on it.
            if (a.isFinishing || a.isDestroyed) return@launch
            if (info == null) { if (manual) Ui.toast(a, a.getString(R.string.update_none, BuildConfig.VERSION_NAME)); return@launch }
            offer(a, info)
        }
    }

    private fun offer(a: AppCompatActivity, info: Info) {
        val msg = a.getString(R.string.update_msg, info.name, BuildConfig.VERSION_NAME) +
            (if (info.notes.isNotBlank()) "\n\n" + info.notes else "")
        AlertDialog.Builder(a).setTitle(R.string.update_title).setMessage(msg)
            .setPositiveButton(R.string.update_now) { _, _ -> download(a, info) }
            .setNegativeButton(R.string.update_later, null)
            .setNeutralButton(R.string.update_skip) { _, _ -> skip(a, info) }
            .show()
    }

    private fun download(a: AppCompatActivity, info: Info) {
        val dlg = AlertDialog.Builder(a).setTitle(R.string.update_title)
            .setMessage(a.getString(R.string.update_downloading, 0))
            .setCancelable(false).create()
        dlg.show()
        a.lifecycleScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) {
                    // progress is invoked on the IO thread, so each update is posted to the UI
                    // thread through runOnUiThread.
                    fetch(a, info) { pct ->
                        a.runOnUiThread { dlg.setMessage(a.getString(R.string.update_downloading, pct)) }
                    }
                }
                dlg.dismiss()
                install(a, apk)
            } catch (e: Exception) {
                dlg.dismiss()
                Ui.toast(a, a.getString(R.string.update_fail) + (e.message?.let { ": $it" } ?: ""))
            }
        }
    }

    private fun fetch(c: Context, info: Info, progress: (Int) -> Unit): File {
        // Clears earlier downloads so only one update.apk lives in the cache directory.
        val dir = File(c.cacheDir, "updates").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
        val out = File(dir, "update.apk")
        val r = Net.open(info.url, "DorroRenPlayer/${BuildConfig.VERSION_NAME}", 30000)
        try {
            if (r.code !in 200..299) throw IOException("HTTP ${r.code}")
            // contentLength is -1 when the server sends no length; then no progress is reported
            // and the completeness test is skipped.
            val total = r.conn.contentLength.toLong()
            val d = MessageDigest.getInstance("SHA-256")
            var got = 0L
            var last = -1
            r.stream!!.use { inp ->
                out.outputStream().use { fos ->
                    val buf = ByteArray(65_536)
                    var n: Int
                    while (inp.read(buf).also { n = it } >= 0) {
                        fos.write(buf, 0, n)
                        d.update(buf, 0, n)
                        got += n
                        // Example: 3,276,800 of 6,553,600 bytes gives 50; progress fires only when
                        // the integer percent changes, so at most 101 calls.
                        if (total > 0) { val pct = (got * 100 / total).toInt(); if (pct != last) { progress(pct); last = pct } }
                    }
                }
            }
            // Catches a stream that ended before the advertised length.
            if (total > 0 && got != total) throw IOException("incomplete download")
            // With no sha256 in the feed, the file is returned without a checksum comparison.
            if (info.sha256.isNotBlank()) {
                // Lowercase hex of the digest, compared case-insensitively with the feed value.
                val sum = d.digest().joinToString("") { "%02x".format(it) }
                if (!sum.equals(info.sha256, ignoreCase = true)) { out.delete(); throw IOException("checksum mismatch") }
            }
        } finally {
            r.close()
        }
        return out
    }

    private fun install(a: AppCompatActivity, f: File) {
        // From Android O the app needs the user's permission to install packages; without it the
        // user is sent to that settings page and install does not resume afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.packageManager.canRequestPackageInstalls()) {
            Ui.toast(a, a.getString(R.string.update_allow))
            a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${a.packageName}")))
            return
        }
        // getUriForFile needs a FileProvider registered under this authority whose paths cover the
        // cache updates directory; the read grant lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(a, "${a.packageName}.fileprovider", f)
        a.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
