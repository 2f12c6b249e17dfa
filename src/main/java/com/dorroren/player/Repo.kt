package com.dorroren.player

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

object Repo {

    // Disk snapshots younger than this are served without refetching.
    private const val FRESH_MS = 6 * 60 * 60 * 1000L

    // In-memory per session (human-readable sourceId:kind keys); disk cache via ListCache.
    private val mem = ConcurrentHashMap<String, ListData>()

    fun peek(sid: String, kind: String) = mem["$sid:$kind"]

    fun forget(ctx: Context, sid: String) {
        // The trailing colon stops sources whose ids merely start with sid from being cleared too.
        mem.keys.removeAll { it.startsWith("$sid:") }
        ListCache.clear(ctx, sid)
    }

    // List for a tab. Fresh disk snapshots serve instantly (memory-cached);
    // stale ones are handed to onCached before the network is fetched;
    // force=true always fetches.
    suspend fun list(ctx: Context, src: Source, kind: String, force: Boolean = false, onCached: (ListData) -> Unit = {}): ListData {
        val key = "${src.id}:$kind"
        var snap: ListData? = null
        if (!force) {
            // A memory hit returns without reading disk or calling onCached.
            mem[key]?.let { return it }
            snap = withContext(Dispatchers.IO) { ListCache.read(ctx, src.id, kind) }
            if (snap != null) {
                // onCached sees every disk snapshot, fresh or stale; a fresh one is also returned.
                onCached(snap)
                if (System.currentTimeMillis() - snap.at < FRESH_MS) {
                    mem[key] = snap
                    return snap
                }
            }
        }
        return withContext(Dispatchers.IO) {
            val d = if (src.kind == "m3u") {
                val all = Providers.loadM3u(src)
                // One M3U load yields all three kinds, so each is cached, missing ones as empty
                // lists, sparing refetches for the other tabs.
                for (k in listOf("live", "vod", "series")) {
                    val ld = all[k] ?: ListData(emptyList(), emptyList())
                    mem["${src.id}:$k"] = ld
                    ListCache.write(ctx, src.id, k, ld)
                }
                all[kind] ?: ListData(emptyList(), emptyList())
            } else {
                // Only live or forced fetches propagate failures; other kinds fall back to the stale
                // snapshot or an empty list, neither of which is cached, so the caches keep what they had.
                try {
                    Providers.loadXtream(src, kind).also { mem[key] = it; ListCache.write(ctx, src.id, kind, it) }
                } catch (e: Exception) {
                    if (kind != "live" && !force) snap ?: ListData(emptyList(), emptyList()) else throw e
                }
            }
            // Persist the sources after loading.
            Store.persistSources()
            d
        }
    }
}
