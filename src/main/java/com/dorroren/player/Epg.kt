/*
 * Caches programme guides per source and channel, loads them on a pool of four worker threads and
 * runs the caller's callback on the main thread. request() skips repeat asks for 15 seconds and
 * stores each loaded list with its fetch time and limit. needs() checks that stored data to decide
 * whether another request is due, and nowNext() splits the cached list into what is airing now and
 * what comes next. Every read and write of the two maps happens under the object's lock.
 */
package com.dorroren.player

import android.os.Handler
import android.os.Looper
import java.text.DateFormat
import java.util.Date
import java.util.HashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// Per-channel EPG: small in-memory cache + parallel prefetch (bounded pool, coalesced, watchable via needs()).
object Epg {
    /**
     * at is the fetch time in epoch milliseconds, and limit is the value passed to the load, so
     * needs() can spot a fetch made with a smaller limit.
     */
    private class Entry(val at: Long, val limit: Int, val list: List<EpgEntry>)
    /**
     * pct runs from 0 to 100 as progress through cur, and is 0 when nothing is airing.
     */
    class NowNext(val cur: EpgEntry?, val next: EpgEntry?, val list: List<EpgEntry>, val pct: Int)

    private val cache = HashMap<String, Entry>()
    private val asked = HashMap<String, Long>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Allows at most 80 queued loads; once that queue is full the oldest queued load is dropped,
     * and its done callback never runs.
     */
    private val pool = ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, ArrayBlockingQueue(80), ThreadPoolExecutor.DiscardOldestPolicy())
    private fun key(sid: String, id: String) = "$sid:$id"
    private fun nowS(): Long = System.currentTimeMillis() / 1000

    /**
     * Takes epoch seconds and formats them as a short local clock time.
     */
    fun hm(sec: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(sec * 1000))

    @Synchronized
    fun nowNext(sid: String, id: String): NowNext {
        val e = cache[key(sid, id)] ?: return NowNext(null, null, emptyList(), 0)
        val n = nowS()
        // Keeps only unfinished entries; the first of them in list order is taken as current,
        // unless it has not started yet, in which case it becomes next.
        val list = e.list.filter { it.end > n }
        var cur = list.firstOrNull()
        if (cur != null && cur.start > n) cur = null
        val nxt = if (cur != null) list.getOrNull(1) else list.firstOrNull()
        // cur.start <= n < cur.end, so the divisor is positive; for example, start 900, end 1100
        // and n 1000 give 50.
        val pct = if (cur != null) ((n - cur.start) * 100 / (cur.end - cur.start)).toInt().coerceIn(0, 100) else 0
        return NowNext(cur, nxt, list, pct)
    }

    // false once the cached guide is fresh enough and covers the current time.
    @Synchronized
    fun needs(sid: String, id: String, limit: Int = 2): Boolean {
        val e = cache[key(sid, id)] ?: return true
        val age = System.currentTimeMillis() - e.at
        // A cached fetch made with a smaller limit than the one asked for counts as stale.
        if (e.limit < limit) return true
        // An empty guide is retried after 20 minutes.
        if (e.list.isEmpty()) return age > 20 * 60 * 1000
        if (age > 60 * 60 * 1000) return true
        val n = nowS()
        if (e.list.any { it.start <= n && it.end > n }) return false   // a current programme → good
        return age > 60_000                                            // after a minute, retry when no programme is current
    }

    fun request(src: Source, id: String, limit: Int = 2, done: () -> Unit) {
        // Other source kinds and blank ids return without ever calling done.
        if (src.kind != "xtream" || id.isEmpty()) return
        val k = key(src.id, id)
        synchronized(this) {
            val now = System.currentTimeMillis()
            // A repeat ask within 15 seconds is ignored and its done is not called.
            if ((asked[k] ?: 0L) > now - 15_000) return
            asked[k] = now
            // Clearing the map resets the throttle for every channel at once.
            if (asked.size > 3000) asked.clear()
        }
        pool.execute {
            // A failed or null load leaves the cache as it was and skips done.
            val r = try { Providers.loadEpg(src, id, limit) } catch (_: Throwable) { null } ?: return@execute
            synchronized(this) {
                cache[k] = Entry(System.currentTimeMillis(), limit, r)
                if (cache.size > 6000) { cache.keys.take(2000).forEach { cache.remove(it) } }   // bound memory
            }
            // Posted after the cache write, so nowNext() called from done sees the new list.
            main.post(done)
        }
    }
}
