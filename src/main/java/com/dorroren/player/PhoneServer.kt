/*
 * Runs a short-lived HTTP listener on a site-local IPv4 address, using a system-chosen port and a
 * random path. Each accepted connection gets its own daemon thread, which reads one request. A GET
 * gets the form page. A POST has its urlencoded body parsed into a map. The done flag lets only
 * one POST's fields reach onData, on the main looper, and the server then stops itself. url is
 * meaningful only after start returns true, and qr can render it as a bitmap.
 */
package com.dorroren.player

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tiny on-device HTTP server so the details can be typed on a phone. It serves a form on the
 * local network at [url] (also shown as a QR code); the phone posts the form to it and the
 * fields are handed back on the main thread. Just a loop over ServerSocket.
 */
class PhoneServer(private val onData: (Map<String, String>) -> Unit) {

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Nine random bytes, each written as two lowercase hex digits, make an 18-character path
     * segment; requests for any other path get a 404.
     */
    private val token = ByteArray(9).also { SecureRandom().nextBytes(it) }.joinToString("") { b -> "%02x".format(b.toInt() and 0xff) }
    private var server: ServerSocket? = null
    /**
     * Volatile because start and stop write it on the caller's thread while loop reads it on the
     * accept thread.
     */
    @Volatile private var running = false
    /**
     * Once set, later POSTs are not parsed and fall through to the form page.
     */
    private val done = AtomicBoolean()
    /**
     * Stays empty until start succeeds.
     */
    var url: String = ""
        private set

    /**
     * Returns false without opening anything when no site-local IPv4 address is found, or when the
     * socket fails to open; port 0 lets the OS pick a free port, with a backlog of 5.
     */
    fun start(): Boolean {
        val ip = localIp() ?: return false
        return try {
            val s = ServerSocket(0, 5)
            server = s
            running = true
            url = "http://$ip:${s.localPort}/$token"
            Thread({ loop(s) }, "PhoneServer").apply { isDaemon = true; start() }
            true
        } catch (e: Exception) { false }
    }

    /**
     * Closing the socket makes a blocked accept throw, which ends loop.
     */
    fun stop() { running = false; try { server?.close() } catch (_: Exception) {} }

    /**
     * Any accept failure, including the one stop causes by closing the socket, breaks out of the
     * loop.
     */
    private fun loop(s: ServerSocket) {
        while (running) {
            try { val c = s.accept(); Thread({ handle(c) }, "PhoneServer-conn").apply { isDaemon = true; start() } }
            catch (_: Exception) { break }
        }
    }

    private fun handle(c: Socket) {
        try {
            // A read that stalls for 8 seconds throws into the outer catch, and finally closes the
            // socket.
            c.soTimeout = 8000
            val inp = c.getInputStream()
            val buf = java.io.ByteArrayOutputStream()
            var b = 0; var win = 0
            // Read the request head until the blank line (CRLF CRLF) or the size cap.
            while (buf.size() < 16 * 1024) {
                b = inp.read(); if (b < 0) break
                // win holds the last four bytes read, so CR LF CR LF (0D 0A 0D 0A) makes it
                // exactly 0x0D0A0D0A; older bytes shift out past the Int's top.
                buf.write(b); win = (win shl 8) or b
                if (win == 0x0D0A0D0A) break
            }
            // ISO-8859-1 maps every byte to one char, so decoding the head cannot fail.
            val head = buf.toString("ISO-8859-1")
            val lines = head.split("\r\n")
            val first = lines.firstOrNull() ?: return
            val parts = first.split(' ')
            // A request line such as "POST /x HTTP/1.1" splits into method and path; fewer than
            // two parts closes the connection with no response.
            if (parts.size < 2) return
            val method = parts[0]; val path = parts[1].substringBefore('?')
            var clen = 0
            // Header names match case-insensitively, the last Content-Length line wins, and an
            // unparsable value counts as 0.
            for (l in lines) if (l.startsWith("Content-Length:", true)) {
                clen = l.substringAfter(':').trim().toIntOrNull() ?: 0
            }
            // Only lengths 1..8192 are read. read may return fewer bytes than asked, hence the
            // loop; an early end decodes just the n bytes received.
            val body = if (clen in 1..8192) { val arr = ByteArray(clen); var n = 0
                while (n < clen) { val r = inp.read(arr, n, clen - n); if (r < 0) break; n += r }
                String(arr, 0, n, Charsets.UTF_8) } else ""
            val out = c.getOutputStream()
            if (path != "/$token") { respond(out, 404, "<h1>Not found</h1>"); return }
            if (method == "POST" && !done.get()) {
                val f = HashMap<String, String>()
                for (kv in body.split('&')) {
                    // Pairs with no '=' or an empty key are skipped. A repeated key keeps its last
                    // value. Values are trimmed but keys are not.
                    val eq = kv.indexOf('='); if (eq <= 0) continue
                    f[java.net.URLDecoder.decode(kv.substring(0, eq), "UTF-8")] =
                        java.net.URLDecoder.decode(kv.substring(eq + 1), "UTF-8").trim()
                }
                // Of two posts that race past the check above, only the first hands its fields on.
                val handOn = !done.getAndSet(true)
                // The reply goes out before the fields are handed on and the server stops.
                respond(out, 200, page("✅ Sent! You can close this page – the app is loading your channels.", false))
                if (handOn) ui.post { onData(f) }
                // Ends the accept loop, but connections already accepted still run to completion.
                stop()
            } else respond(out, 200, page("Send your IPTV details to the screen.", true))
        } catch (_: Exception) {} finally { try { c.close() } catch (_: Exception) {} }
    }

    private fun respond(o: OutputStream, code: Int, html: String) {
        // Content-Length counts UTF-8 bytes, not characters, so non-ASCII text such as the check
        // mark is sized correctly.
        val b = html.toByteArray(Charsets.UTF_8)
        val h = "HTTP/1.1 $code OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${b.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n"
        o.write(h.toByteArray(Charsets.UTF_8)); o.write(b); o.flush()
    }

    /**
     * With form true it adds two forms, both posting to the token path. One sends name, server,
     * username and password; the other sends only url. onData receives whichever set was
     * submitted.
     */
    private fun page(msg: String, form: Boolean) = """<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>DorroRenPlayer</title><style>
body{margin:0;font-family:system-ui,sans-serif;background:#0d0e13;color:#e9ebf2}.w{max-width:480px;margin:0 auto;padding:22px 18px 40px}
h1{font-size:22px;margin:0 0 4px}h1 b{color:#ff7a2b}p{color:#8b91a5}h2{font-size:15px;margin:26px 0 0;color:#ffaa1e}
label{display:block;font-size:12px;color:#8b91a5;margin:12px 0 4px;text-transform:uppercase}
input,textarea{width:100%;box-sizing:border-box;padding:13px;border-radius:10px;border:1px solid #262a36;background:#1a1d27;color:#e9ebf2;font-size:16px}
button{width:100%;margin-top:14px;padding:14px;border:0;border-radius:12px;font-size:17px;font-weight:800;color:#fff;background:linear-gradient(135deg,#ffaa1e,#ff2646)}
</style></head><body><div class="w"><h1>Beast<b>Xtream</b>Player</h1><p>$msg${if (form) """
<h2>Xtream Codes</h2><form method="post" action="/$token">
<label>Name (optional)</label><input name="name"><label>Server</label><input name="server" placeholder="http://example.com:8080" autocapitalize="off" autocorrect="off">
<label>Username</label><input name="username" autocapitalize="off" autocorrect="off"><label>Password</label><input name="password" autocapitalize="off" autocorrect="off">
<button>Send</button></form>
<h2>or M3U link</h2><form method="post" action="/$token"><label>Playlist link</label><textarea name="url" rows="4" placeholder="http://…/get.php?username=…&amp;password=…" autocapitalize="off" autocorrect="off"></textarea><button>Send</button></form>""" else ""}
</div></body></html>"""

    companion object {
        /**
         * Returns the first site-local IPv4 address on an up, non-loopback interface in
         * enumeration order, or null if there is none or enumeration throws.
         */
        fun localIp(): String? = try {
            val ips = mutableListOf<String>()
            for (ni in java.net.NetworkInterface.getNetworkInterfaces()) {
                if (!ni.isUp || ni.isLoopback) continue
                for (a in ni.inetAddresses) if (a is java.net.Inet4Address && !a.isLoopbackAddress && a.isSiteLocalAddress)
                    a.hostAddress?.let { ips.add(it) }
            }
            ips.firstOrNull()
        } catch (e: Exception) { null }

        fun qr(text: String, size: Int): Bitmap {
            // Uses a one-module quiet zone and level M error correction.
            val m = QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size,
                mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
            val px = IntArray(size * size)
            // The matrix is indexed as m[x, y] and copied row by row, so pixel (x, y) lands at y *
            // size + x.
            for (y in 0 until size) for (x in 0 until size) px[y * size + x] = if (m[x, y]) Color.BLACK else Color.WHITE
            return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
        }
    }
}
