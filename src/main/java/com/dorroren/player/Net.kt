/*
 * Opens HTTP connections to providers, following redirects by hand and retrying the request under
 * several User-Agent strings. openWithUa calls open once per agent, closes each rejected response,
 * and hands the caller one open Resp, which the caller must close.
 */
package com.dorroren.player

import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

object Net {
    val UA_FALLBACKS = listOf(
        DEFAULT_UA,
        "IPTVSmartersPro",
        "Lavf/60.16.100",
        "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"
    )
    /**
     * Only these statuses make openWithUa try the next agent; any other non-2xx is returned at
     * once.
     */
    private val RETRY_CODES = setOf(400, 401, 403, 406, 429, 458, 503, 884)
    const val DEFAULT_UA = "VLC/3.0.21 LibVLC/3.0.21"

    /**
     * Opens an HttpURLConnection and follows up to 7 redirects manually.
     */
    fun open(url: String, ua: String, timeoutMs: Int = 25000): Resp {
        var target = url
        // At most seven requests are made, so a chain still redirecting on the seventh throws.
        repeat(7) {
            val conn = (URL(target).openConnection() as HttpURLConnection)
            conn.instanceFollowRedirects = false
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("User-Agent", ua)
            conn.setRequestProperty("Accept", "*/*")
            val code = conn.responseCode
            if (code in 300..399) {
                val loc = conn.getHeaderField("Location")
                conn.disconnect()
                if (loc == null) throw IOException("Redirect without location")
                // Relative Location values are resolved against the current URL.
                target = URL(URL(target), loc).toString()
                return@repeat   // continue to the next iteration
            }
            // Error responses return errorStream, which can be null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            return Resp(code, stream, conn, ua)
        }
        throw IOException("Too many redirects")
    }

    /** Tries the preferred UA, then the fallbacks; a retryable status code moves on to
     *  the next UA, an unknown host, refused connection or timeout stops the probe. */
    fun openWithUa(url: String, preferred: String): Resp {
        val uas = ArrayList<String>()
        if (preferred.isNotEmpty()) uas.add(preferred)
        // The preferred agent goes first and duplicates are skipped, e.g. preferring DEFAULT_UA
        // leaves four agents.
        for (f in UA_FALLBACKS) if (!uas.contains(f)) uas.add(f)
        var last: Resp? = null
        var transportErr: IOException? = null
        for (ua in uas) {
            try {
                val r = open(url, ua)
                if (r.code in 200..299) { last?.close(); return r }
                last?.close()
                last = r
                // Only the latest rejected response stays open; earlier ones are closed above.
                if (r.code !in RETRY_CODES) break
            } catch (e: IOException) {
                transportErr = e
                // Other IOExceptions fall through to the next agent.
                if (e is UnknownHostException || e is ConnectException
                    || e is SocketTimeoutException) break
            }
        }
        // A rejected response is returned ahead of any transport error.
        return last ?: throw (transportErr ?: IOException("Cannot reach the provider"))
    }

    /**
     * Holds the status, body stream, connection and the agent that produced this response.
     */
    class Resp(val code: Int, val stream: InputStream?, val conn: HttpURLConnection, val ua: String) {
        /** Closes the stream + connection. */
        fun close() {
            try { stream?.close() } catch (_: Exception) {}
            conn.disconnect()
        }
    }
}
