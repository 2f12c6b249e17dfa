/*
 * Talks to Xtream Codes servers and M3U playlists and turns their replies into Item lists, EPG
 * entries and detail records. Each request goes through fetch, which rejects non-2xx replies and
 * reads the body as UTF-8. json, arr and obj then parse it with Gson: arr treats a non-array reply
 * as empty, while obj rejects a non-object reply. str and num read JSON fields leniently, so a
 * missing or odd field becomes "" or 0. M3U sources take their details from the Item itself, and
 * Xtream sources from further player_api.php actions.
 */
package com.dorroren.player

import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

/** Xtream Codes (player_api.php) and M3U playlist client. Every request goes through
 *  [Net.openWithUa] and leaves src.ua on the user agent that worked. */
object Providers {

    /** "host:port/get.php?…" → "http://host:port": scheme, host and port only. */
    fun xtreamBase(server: String): String {
        var s = server.trim()
        if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(s)) s = "http://$s"
        // A malformed URL and a missing host both raise the same IOException.
        val u = try { URL(s) } catch (e: Exception) { throw IOException("Invalid server address") }
        if (u.host.isNullOrEmpty()) throw IOException("Invalid server address")
        return u.protocol.lowercase() + "://" + u.host + if (u.port >= 0) ":${u.port}" else ""
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * The bare call is used for login; action and extra (which starts with &) select other
     * requests, with username and password URL-encoded.
     */
    private fun api(src: Source, action: String = "", extra: String = "") =
        "${src.server}/player_api.php?username=${enc(src.username)}&password=${enc(src.password)}" +
            (if (action.isNotEmpty()) "&action=$action" else "") + extra

    private fun fetch(src: Source, url: String): String {
        val r = Net.openWithUa(url, src.ua)
        try {
            // This is checked before src.ua is updated, so a refused request leaves the stored
            // agent unchanged.
            if (r.code !in 200..299) throw IOException("The provider refused the request (HTTP ${r.code})")
            src.ua = r.ua
            return r.stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } finally { r.close() }
    }

    private fun json(src: Source, url: String): JsonElement {
        val body = fetch(src, url)
        // Any parse failure is reported as not being an Xtream server.
        return try { JsonParser.parseString(body) } catch (e: Exception) { throw IOException("Not an Xtream Codes server") }
    }

    /**
     * A non-array reply, such as an error object, gives an empty array instead of failing.
     */
    private fun arr(src: Source, url: String): JsonArray = json(src, url).let { if (it.isJsonArray) it.asJsonArray else JsonArray() }

    private fun obj(src: Source, url: String): JsonObject = json(src, url).let {
        if (it.isJsonObject) it.asJsonObject else throw IOException("Not an Xtream Codes server") }

    private fun str(o: JsonObject?, k: String): String {
        val e = o?.get(k) ?: return ""
        // Primitives come back as strings and an array gives its first element, e.g. ["a","b"] →
        // "a"; objects, JSON null and missing keys give "".
        return if (e.isJsonPrimitive) e.asString else if (e.isJsonArray && e.asJsonArray.size() > 0) str(e.asJsonArray, 0) else ""
    }
    private fun str(a: JsonArray, i: Int) = a[i].let { if (it.isJsonPrimitive) it.asString else "" }
    /**
     * Example: "4.5" → 4.5, while "" or "n/a" → 0.0.
     */
    private fun num(o: JsonObject?, k: String) = str(o, k).toDoubleOrNull() ?: 0.0

    fun xtreamLogin(src: Source): LoginResult {
        // The bare API call returns the account under user_info; without it the server is not
        // taken as Xtream.
        val ui = obj(src, api(src)).getAsJsonObject("user_info") ?: throw IOException("Not an Xtream Codes server")
        // Only an auth value of "1" counts as logged in.
        if (str(ui, "auth") != "1") throw IOException("Login refused: check username and password")
        val exp = str(ui, "exp_date").toLongOrNull()
        // exp_date is in seconds, hence the ×1000; empty parts are skipped, so status Active,
        // exp_date 0 and 1 of 2 connections give "Active · 1/2 connections".
        val info = listOf(
            str(ui, "status"),
            if (exp != null && exp > 0) "expires " + SimpleDateFormat("yyyy-MM-dd").format(Date(exp * 1000)) else "",
            if (str(ui, "max_connections").isNotEmpty()) "${str(ui, "active_cons").ifEmpty { "0" }}/${str(ui, "max_connections")} connections" else ""
        ).filter { it.isNotEmpty() }.joinToString(" · ")
        // By now src.ua holds the agent that fetch found working.
        return LoginResult(src.ua, info)
    }

    /** A playlist link with Xtream login data (…/get.php?username=…&password=…) as a source; else null. */
    fun fromM3uUrl(url: String): Source? {
        val u = try { URL(url.trim()) } catch (e: Exception) { return null }
        // Only URLs whose path ends in /get.php and that carry both username and password qualify.
        if (!u.path.endsWith("/get.php")) return null
        val q = (u.query ?: "").split('&').associate {
            // Each value is URL-decoded; a key without "=" gets "", and on duplicate keys the last
            // one wins.
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val user = q["username"].orEmpty(); val pass = q["password"].orEmpty()
        if (user.isEmpty() || pass.isEmpty()) return null
        // output=hls or m3u8 sets hls, so loadXtream builds live URLs ending in .m3u8 instead of
        // .ts.
        val out = q["output"].orEmpty().lowercase()
        return Source(server = "${u.protocol}://${u.authority}", username = user, password = pass,
            hls = out == "hls" || out == "m3u8")
    }

    /**
     * Matches key="value" pairs in an #EXTINF line, e.g. group-title="News" → (group-title, News);
     * keys are lowercased later.
     */
    private val attrRx = Regex("([\\w-]+)=\"([^\"]*)\"")

    /** Parses an #EXTM3U playlist into "live", "vod" and "series" lists, in playlist order. */
    fun loadM3u(src: Source): Map<String, ListData> {
        // A leading byte order mark and whitespace are stripped before the header check.
        val text = fetch(src, src.url).trimStart('\uFEFF', ' ', '\r', '\n', '\t')
        if (!text.startsWith("#EXTM3U")) throw IOException("Not an M3U playlist")
        val items = LinkedHashMap<String, ArrayList<Item>>()
        val cats = HashMap<String, LinkedHashSet<String>>()
        var inf: String? = null
        for (raw in text.lineSequence()) {
            val l = raw.trim()
            // The latest #EXTINF waits for the next non-comment line, which is its URL; other #
            // lines in between are skipped, and a URL with no pending #EXTINF is ignored.
            if (l.startsWith("#EXTINF")) { inf = l; continue }
            if (l.isEmpty() || l.startsWith("#") || inf == null) continue
            // The kind comes from the URL: /movie/ means vod, /series/ means series, anything else
            // is live.
            val kind = if ("/movie/" in l) "vod" else if ("/series/" in l) "series" else "live"
            val a = attrRx.findAll(inf).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
            // the title follows the first comma outside the quoted attributes
            var q = false; var comma = -1
            // Example: in #EXTINF:-1 tvg-name="A, B",Channel One the comma inside the quotes is
            // passed over, so the title is "Channel One".
            for (i in inf.indices) { if (inf[i] == '"') q = !q else if (inf[i] == ',' && !q) { comma = i; break } }
            // An empty title falls back to tvg-name.
            val name = (if (comma >= 0) inf.substring(comma + 1).trim() else "").ifEmpty { a["tvg-name"].orEmpty() }
            val group = a["group-title"].orEmpty()
            val list = items.getOrPut(kind) { ArrayList() }
            // Groups are kept per kind in first-seen order.
            if (group.isNotEmpty()) cats.getOrPut(kind) { LinkedHashSet() }.add(group)
            // The URL serves as both the item id and the stream URL; order is the index within its
            // kind.
            list.add(Item(src.id, kind, l, name, group, a["tvg-logo"].orEmpty(), l,
                num = a["tvg-chno"]?.toIntOrNull() ?: 0, order = list.size, epg = a["tvg-id"].orEmpty()))
            inf = null
        }
        // A valid header with no entries is an error.
        if (items.isEmpty()) throw IOException("The playlist is empty")
        return items.mapValues { (k, v) -> ListData(v, cats[k]?.toList() ?: emptyList()) }
    }

    private fun stream(src: Source, type: String, id: String, ext: String) =
        "${src.server}/$type/${enc(src.username)}/${enc(src.password)}/$id.$ext"

    fun loadXtream(src: Source, kind: String): ListData {
        val (catAction, listAction) = when (kind) {
            "live" -> "get_live_categories" to "get_live_streams"
            "vod" -> "get_vod_categories" to "get_vod_streams"
            else -> "get_series_categories" to "get_series"
        }
        val cats = LinkedHashMap<String, String>()
        // Builds a map from category id to name; non-object rows are skipped.
        for (c in arr(src, api(src, catAction))) if (c.isJsonObject)
            cats[str(c.asJsonObject, "category_id")] = str(c.asJsonObject, "category_name")
        val items = ArrayList<Item>()
        for (e in arr(src, api(src, listAction))) {
            if (!e.isJsonObject) continue
            val o = e.asJsonObject
            // Series are identified by series_id, live and vod streams by stream_id.
            val id = str(o, if (kind == "series") "series_id" else "stream_id")
            // Series get no URL here; their episodes' URLs come from loadSeriesInfo.
            val url = when (kind) {
                "live" -> stream(src, "live", id, if (src.hls) "m3u8" else "ts")
                "vod" -> stream(src, "movie", id, str(o, "container_extension").ifEmpty { "mp4" })
                else -> ""
            }
            // An unknown category id gives an empty group. Series take added from last_modified,
            // and the year falls back to the first four characters of releaseDate.
            items.add(Item(src.id, kind, id, str(o, "name"), cats[str(o, "category_id")] ?: "",
                str(o, if (kind == "series") "cover" else "stream_icon"), url,
                num = str(o, "num").toIntOrNull() ?: 0, order = items.size, rating = num(o, "rating"),
                added = str(o, if (kind == "series") "last_modified" else "added").toLongOrNull() ?: 0,
                year = str(o, "year").ifEmpty { str(o, "releaseDate").take(4) }, plot = str(o, "plot"),
                epg = str(o, "epg_channel_id")))
        }
        // Empty and repeated category names are dropped; order follows the category reply.
        return ListData(items, cats.values.filter { it.isNotEmpty() }.distinct())
    }

    /** The API sends EPG titles and descriptions base64-encoded. */
    private fun b64(s: String) = try { String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8) } catch (e: IllegalArgumentException) { s }

    fun loadEpg(src: Source, streamId: String, limit: Int): List<EpgEntry> {
        // limit caps how many listings the server is asked for.
        val o = obj(src, api(src, "get_short_epg", "&stream_id=${enc(streamId)}&limit=$limit"))
        val l = o.getAsJsonArray("epg_listings") ?: return emptyList()
        return l.filter { it.isJsonObject }.map { it.asJsonObject }.map {
            // Missing timestamps become 0, and b64 keeps a title or description that is not valid
            // base64 as it came; entries are sorted by start time.
            EpgEntry(str(it, "start_timestamp").toLongOrNull() ?: 0, str(it, "stop_timestamp").toLongOrNull() ?: 0,
                b64(str(it, "title")), b64(str(it, "description")))
        }.sortedBy { it.start }
    }

    fun loadVodInfo(src: Source, item: Item): VodInfo {
        // An M3U source has no detail API, so the details come from the Item's own fields.
        if (src.kind == "m3u") return VodInfo(item.plot, "", "", "", item.year, "", item.rating, "", item.logo, "", "")
        // When info is missing, str turns every field below into "".
        val i = obj(src, api(src, "get_vod_info", "&vod_id=${enc(item.id)}")).getAsJsonObject("info")
        // The year is the first four characters of releasedate, and the image falls back from
        // movie_image to cover_big.
        return VodInfo(str(i, "plot"), str(i, "cast"), str(i, "director"), str(i, "genre"),
            str(i, "releasedate").take(4), str(i, "duration"), num(i, "rating"), str(i, "backdrop_path"),
            str(i, "movie_image").ifEmpty { str(i, "cover_big") }, str(i, "youtube_trailer"), str(i, "country"))
    }

    fun loadSeriesInfo(src: Source, item: Item): SeriesInfo {
        // An M3U series entry becomes a single season 1 holding one episode that plays the item's
        // own URL.
        if (src.kind == "m3u") return SeriesInfo(item.plot, item.logo, "", item.year,
            listOf(Season(1, listOf(Episode(item.id, 1, 1, item.name, "", item.url)))), rating = item.rating)
        val o = obj(src, api(src, "get_series_info", "&series_id=${enc(item.id)}"))
        val i = o.getAsJsonObject("info")
        // episodes is an object keyed by season number, each value an array of episode objects.
        val eps = o.get("episodes")?.takeIf { it.isJsonObject }?.asJsonObject
        // A non-numeric key becomes season 0 and non-array values are skipped; seasons are sorted
        // by number, and a missing episodes object gives no seasons.
        val seasons = eps?.entrySet()?.mapNotNull { (n, list) ->
            if (!list.isJsonArray) return@mapNotNull null
            val sn = n.toIntOrNull() ?: 0
            Season(sn, list.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }.map { e ->
                val ei = e.getAsJsonObject("info")
                val id = str(e, "id")
                // The episode URL follows the stream pattern under /series/, with mp4 as the
                // default extension.
                Episode(id, sn, str(e, "episode_num").toIntOrNull() ?: 0, str(e, "title"), str(ei, "duration"),
                    stream(src, "series", id, str(e, "container_extension").ifEmpty { "mp4" }),
                    str(ei, "movie_image"), str(ei, "plot"))
            })
        }?.sortedBy { it.n } ?: emptyList()
        // The cover falls back to the item's logo and the year to the item's year.
        return SeriesInfo(str(i, "plot"), str(i, "cover").ifEmpty { item.logo }, str(i, "genre"),
            str(i, "releaseDate").take(4).ifEmpty { item.year }, seasons, str(i, "cast"), str(i, "director"),
            num(i, "rating"), str(i, "backdrop_path"), str(i, "youtube_trailer"))
    }
}
