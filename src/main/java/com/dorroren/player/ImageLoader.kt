package com.dorroren.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Tiny self-contained image loader (no Glide/Coil dependency). Downloads are
 * **cached on disk** under cacheDir so each poster/logo downloads once and
 * later loads need no network. An in-memory LruCache keeps the current screen
 * snappy. Downloads run on a small thread pool, views track their intended URL
 * to survive RecyclerView rebinding, and only http URLs are fetched.
 */
object ImageLoader {
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    private lateinit var dir: File
    private val mem = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).toInt().coerceAtMost(48 * 1024 * 1024) // ~48MB
    ) {
        // Capacity is measured in bitmap bytes, not entry count.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** Call once early (e.g. Application.onCreate) to set the disk-cache dir. */
    fun init(ctx: Context) {
        if (!::dir.isInitialized) dir = File(ctx.cacheDir, "img").apply { mkdirs() }
    }

    /**
     * Rewrites image.tmdb.org/t/p/... URLs to the smallest TMDB size tier that
     * still covers the requested decode width. Other URLs are left unchanged.
     */
    private val tmdb = Regex("(image\\.tmdb\\.org/t/p/)(?:original|w\\d+(?:_and_h\\d+_bestv2)?)/", RegexOption.IGNORE_CASE)
    /**
     * E.g. maxPx 300 turns .../t/p/original/a.jpg into .../t/p/w342/a.jpg.
     */
    fun sized(url: String, maxPx: Int): String {
        val w = when {
            maxPx <= 120 -> 92
            maxPx <= 200 -> 185
            maxPx <= 400 -> 342
            maxPx <= 600 -> 500
            else -> 780
        }
        return tmdb.replace(url) { m -> m.groupValues[1] + "w" + w + "/" }
    }

    fun load(view: ImageView, rawUrl: String?, maxPx: Int, placeholder: Int = 0) {
        // Size first so the tag and cache key match the URL actually fetched.
        val url = if (rawUrl.isNullOrEmpty()) rawUrl else sized(rawUrl, maxPx)
        view.tag = url
        if (url.isNullOrEmpty() || !url.startsWith("http")) {
            view.setImageResource(placeholder); return
        }
        // maxPx is part of the key because each size decodes to a different bitmap.
        val key = "$maxPx|$url"
        mem.get(key)?.let { view.setImageBitmap(it); return }
        if (placeholder != 0) view.setImageResource(placeholder) else view.setImageDrawable(null)
        pool.execute {
            // Any failure, including use before init, leaves the placeholder shown.
            val bmp = try { fetch(url, maxPx) } catch (t: Throwable) { null }
            if (bmp != null) {
                mem.put(key, bmp)
                // Skip views rebound to another URL while this one was downloading.
                main.post { if (view.tag == url) view.setImageBitmap(bmp) }
            }
        }
    }

    private fun fetch(url: String, maxPx: Int): Bitmap? {
        val file = File(dir, sha1(url))
        // An empty file counts as missing and is downloaded again.
        if (!file.exists() || file.length() == 0L) {
            val resp = Net.open(url, Net.DEFAULT_UA, 10000)
            try {
                if (resp.code != 200 || resp.stream == null) return null
                // Download to a temp file, then move it into place once complete.
                val tmp = File(file.path + ".tmp")
                var total = 0L
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(16 * 1024); var r: Int
                    while (resp.stream.read(buf).also { r = it } >= 0) {
                        total += r
                        if (total > 3_000_000) { tmp.delete(); return null } // cap a single image at 3MB
                        out.write(buf, 0, r)
                    }
                }
                tmp.renameTo(file)
            } finally { resp.close() }
        }
        // Two-pass: get bounds, then decode sub-sampled to keep memory low.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, opts)
        // A file that won't decode is deleted so a later load downloads it again.
        if (opts.outWidth <= 0) { file.delete(); return null }
        var sample = 1
        // Halve while both halves stay at least maxPx, so the decode never drops below maxPx. E.g.
        // 1000x1500 at maxPx 200 gives sample 4, decoding 250x375.
        while (opts.outWidth / (sample * 2) >= maxPx && opts.outHeight / (sample * 2) >= maxPx) sample *= 2
        val o2 = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(file.path, o2)
    }

    private fun sha1(s: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
        return d.joinToString("") { "%02x".format(it) }
    }
}
