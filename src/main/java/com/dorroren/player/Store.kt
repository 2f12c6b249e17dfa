/*
 * Keeps the app's state in one private SharedPreferences file. Simple settings read and write
 * prefs directly on each access. Sources, favorites and playback progress are loaded into memory
 * once by init, then written back as JSON or a string set after each change. init must run before
 * any member that touches prefs or app. Saving a source also makes it the active one, and removing
 * a source also purges its favorites and its ListCache entry.
 */
package com.dorroren.player

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/** Local store in SharedPreferences. Sources, favorites, buffer, last-played. */
object Store {

    private lateinit var app: Context; private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    val BUFFER_CHOICES = intArrayOf(0, 3, 5, 10, 15, 30, 45, 60)

    /**
     * A repeated call returns early, so load runs only once; the application context is kept
     * rather than the passed one.
     */
    fun init(ctx: Context) { if (::app.isInitialized) return; app = ctx.applicationContext
        prefs = app.getSharedPreferences("dorroren", Context.MODE_PRIVATE); load() }

    var sources = mutableListOf<Source>(); private set
    /**
     * Falls back to the first source when activeId is empty or matches no source; null only when
     * the list is empty.
     */
    val active: Source? get() = sources.find { it.id == activeId } ?: sources.firstOrNull()
    var activeId: String
        get() = prefs.getString("active", "") ?: ""
        set(v) = prefs.edit().putString("active", v).apply()

    /** auto-resume (off by default). */
    var autoResume: Boolean
        get() = prefs.getBoolean("autoResume", false)
        set(v) = prefs.edit().putBoolean("autoResume", v).apply()

    /* Persist the user's view state across restarts (last tab + per-tab sort). */
    var lastKind: String
        get() = prefs.getString("lastKind", "live") ?: "live"
        set(v) = prefs.edit().putString("lastKind", v).apply()
    /* Default sort per context: live→group, fav→az, everything else→added. */
    fun sortFor(kind: String) = prefs.getString("sort_$kind", null) ?: when (kind) {
        "live" -> "group"; "fav" -> "az"; else -> "added" }
    fun setSort(kind: String, v: String) = prefs.edit().putString("sort_$kind", v).apply()

    /** last played item per source, stored as "kind|id". */
    fun lastPlayed(sid: String): Pair<String, String>? {
        val s = prefs.getString("last_$sid", null) ?: return null
        // Splits at the first '|', so the id may itself contain '|': "vod|12|a" gives ("vod",
        // "12|a"); a value without '|' yields null.
        val i = s.indexOf('|'); if (i < 0) return null
        return s.substring(0, i) to s.substring(i + 1)
    }
    fun setLastPlayed(sid: String, kind: String, id: String) = prefs.edit().putString("last_$sid", "$kind|$id").apply()

    /**
     * A stored value outside BUFFER_CHOICES makes indexOf return -1, so nextBuffer steps to index
     * 0, which is 0 seconds.
     */
    var bufferSec: Int
        get() = prefs.getInt("buffer", 0)
        set(v) = prefs.edit().putInt("buffer", v).apply()
    /** Steps bufferSec to the next of BUFFER_CHOICES, wrapping round, and returns it. */
    fun nextBuffer(): Int { bufferSec = BUFFER_CHOICES[(BUFFER_CHOICES.indexOf(bufferSec) + 1) % BUFFER_CHOICES.size]; return bufferSec }

    fun saveSource(s: Source) {
        // A new source gets the first 8 characters of a random UUID as its id; a known id replaces
        // the entry in place, otherwise it is appended.
        if (s.id.isEmpty()) s.id = UUID.randomUUID().toString().take(8)
        val i = sources.indexOfFirst { it.id == s.id }
        if (i >= 0) sources[i] = s else sources.add(s)
        persistSources(); activeId = s.id
    }
    fun removeSource(id: String) {
        // Favorites of a source carry the "id:" prefix, so they are removed along with it; if it
        // was active, the first remaining source (or "") becomes active.
        sources.removeAll { it.id == id }
        // purge this source's favorites + on-disk catalog cache
        fav.removeAll { it.startsWith("$id:") }; persistFav()
        ListCache.clear(app, id)
        persistSources()
        if (activeId == id) activeId = sources.firstOrNull()?.id ?: ""
    }
    fun persistSources() = prefs.edit().putString("sources", gson.toJson(sources)).apply()

    /* favorites keyed with a "sid:" prefix */
    private var fav = HashSet<String>()
    fun isFav(key: String) = fav.contains(key)
    fun toggleFav(key: String): Boolean {
        // Returns the new state: true when the key is now a favorite.
        if (fav.contains(key)) fav.remove(key) else fav.add(key); persistFav(); return fav.contains(key) }
    private fun persistFav() = prefs.edit().putStringSet("fav", HashSet(fav)).apply()

    /* playback progress: key -> [pos, dur] */
    private var progress = HashMap<String, LongArray>()
    fun progressOf(key: String): LongArray? = progress[key]
    fun setProgress(key: String, pos: Long, dur: Long) {
        // At 95% or more of a known duration the item counts as finished and its entry is dropped,
        // e.g. pos 5700, dur 6000 gives 95; dur 0 always keeps the entry.
        if (dur > 0 && pos * 100 / dur >= 95) progress.remove(key) else progress[key] = longArrayOf(pos, dur)
        // Beyond 600 entries, 100 keys are dropped in HashMap iteration order, not by age.
        if (progress.size > 600) progress.keys.take(100).forEach { progress.remove(it) }
        prefs.edit().putString("progress", gson.toJson(progress)).apply()
    }

    private fun load() {
        // Each section is parsed on its own; a failure or null result leaves only that section
        // empty.
        try {
            val t = object : TypeToken<MutableList<Source>>() {}.type
            sources = gson.fromJson(prefs.getString("sources", "[]"), t) ?: mutableListOf()
        } catch (e: Exception) { sources = mutableListOf() }
        try {
            fav = HashSet(prefs.getStringSet("fav", emptySet()) ?: emptySet())
        } catch (e: Exception) { fav = HashSet() }
        try {
            val t = object : TypeToken<HashMap<String, LongArray>>() {}.type
            progress = gson.fromJson(prefs.getString("progress", "{}"), t) ?: HashMap()
        } catch (e: Exception) { progress = HashMap() }
    }

    /** Wipe everything — lists, settings, favorites, progress (app data wipe). */
    fun wipeAll() {
        prefs.edit().clear().apply()
        // Must run before sources is reset, since the cache ids come from the in-memory list.
        sources.forEach { ListCache.clear(app, it.id) }   // drop the on-disk catalog caches too
        sources = mutableListOf(); fav = HashSet(); progress = HashMap()
    }
}
