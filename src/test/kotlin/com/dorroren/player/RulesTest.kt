/*
 * Checks the rules below the screens without building any activity. These cover server addresses
 * and get.php links, M3U playlists split into lists per kind, filterAndSort, Geo group splitting,
 * the on-disk ListCache with Repo's fallback to it, and Store's progress, favourites and sources.
 * serving() runs a JDK HttpServer on an ephemeral port, so loadM3u reads over real HTTP. The
 * application returned by fresh() supplies filesDir for the cache tests.
 */
package com.dorroren.player

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: addresses and playlists, filtering and sorting, caches, the store. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /** Serves [body] once at http://127.0.0.1:PORT/list for [block]. */
    private fun <T> serving(body: String, block: (String) -> T): T {
        // Port 0 lets the OS pick a free port, which is read back through s.address.port.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The context "/" matches every path, so any request gets the body. The length sent in the
        // header is the byte count of the body, not its character count.
        s.createContext("/") { ex -> val b = body.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        s.start()
        // stop(0) in finally shuts the server down at once, even when block throws.
        try { return block("http://127.0.0.1:${s.address.port}/list") } finally { s.stop(0) }
    }

    @Test fun serverAddressesAndPlaylistLinks() {
        // The address is trimmed, the scheme is lowercased, path, query and trailing slash are
        // dropped, an explicit port is kept even when it is 80, and http is assumed when no scheme
        // is given.
        assertEquals("http://tv.example:8080", Providers.xtreamBase(" tv.example:8080/ "))
        assertEquals("https://tv.example", Providers.xtreamBase("HTTPS://tv.example/player_api.php?username=a"))
        assertEquals("http://tv.example:80", Providers.xtreamBase("http://tv.example:80/get.php?x=1"))
        // The username is percent-decoded (%40 becomes @). output=hls gives hls true and output=ts
        // gives false. The result is null when the password is missing or the path is not get.php.
        val x = Providers.fromM3uUrl("http://tv.example:8080/get.php?username=a%40b&password=p&type=m3u_plus&output=hls")!!
        assertEquals(listOf("http://tv.example:8080", "a@b", "p", "true"), listOf(x.server, x.username, x.password, "${x.hls}"))
        assertFalse(Providers.fromM3uUrl("http://tv.example/get.php?username=a&password=p&output=ts")!!.hls)
        assertNull(Providers.fromM3uUrl("http://tv.example/get.php?username=a"))
        assertNull(Providers.fromM3uUrl("http://tv.example/list.m3u?username=a&password=p"))
    }

    @Test fun m3uParsing() {
        // The text opens with a BOM. The name is taken after the attribute list and keeps its own
        // comma ("Alpha, HD"), and the quoted group "News, World" stays whole. An empty name falls
        // back to tvg-name. Order counts within each kind, so Beta has order 1. Beta has no group,
        // so live lists one category.
        val text = "\uFEFF#EXTM3U\n#EXTINF:-1 tvg-id=\"a.de\" tvg-logo=\"http://l/a.png\" group-title=\"News, World\" tvg-chno=\"7\",Alpha, HD\n" +
            "http://p/live/1.ts\n#EXTINF:-1 tvg-name=\"Named\" group-title=\"Films\",\nhttp://p/movie/u/p/2.mp4\n" +
            "#EXTINF:-1 group-title=\"Shows\",Show S01E01\nhttp://p/series/u/p/3.mp4\n#EXTINF:-1,Beta\nhttp://p/live/4.ts\n"
        val all = serving(text) { Providers.loadM3u(Source(id = "m", kind = "m3u", url = it)) }
        val live = all.getValue("live")
        assertEquals(listOf("Alpha, HD", "Beta"), live.items.map { it.name })
        assertEquals(listOf("News, World"), live.categories)
        live.items[0].let { assertEquals(listOf("a.de", "http://l/a.png", "7", "0"), listOf(it.epg, it.logo, "${it.num}", "${it.order}")) }
        assertEquals(1, live.items[1].order)
        assertEquals("Named", all.getValue("vod").items.single().name)
        assertEquals("http://p/series/u/p/3.mp4", all.getValue("series").items.single().url)
        // An empty body, an HTML page and a header with no entries must each throw IOException. If
        // loadM3u returns, the AssertionError escapes the IOException catch and fails the test.
        for (bad in listOf("", "<html>login</html>", "#EXTM3U\n"))
            try { serving(bad) { Providers.loadM3u(Source(kind = "m3u", url = it)) }; throw AssertionError(bad) } catch (e: IOException) {}
    }

    /**
     * The name is used as both id and name, and all items share sid "s" and kind "live".
     */
    private fun item(name: String, group: String, order: Int, year: String = "") = Item("s", "live", name, name, group, "", "", order = order, year = year)

    @Test fun filteringAndSorting() {
        val src = listOf(item("Zeta 10", "DE | News", 0, "2001"), item("zeta 9", "UK: Sport", 1, "2020"),
            item("Ärzte", "DE | News", 2), item("Other", "Music", 3, "2020"))
        fun names(l: List<Item>) = l.map { it.name }
        // Country "DE" keeps the two "DE | News" items. The search word "arz" matches "Ärzte", so
        // accents are ignored when matching.
        assertEquals(listOf("Zeta 10", "Ärzte"), names(filterAndSort(src, false, "DE", "", emptyList(), "num")))
        assertEquals(listOf("Ärzte"), names(filterAndSort(src, false, "DE", "DE | News", listOf("arz"), "num")))
        // flat ignores country and category; every word must match
        assertEquals(listOf("zeta 9"), names(filterAndSort(src, true, "DE", "DE | News", listOf("zeta", "sport"), "num")))
        // The "az" sort ignores case and accents and compares numbers by value. Ärzte comes first,
        // and "zeta 9" sorts before "Zeta 10".
        assertEquals(listOf("Ärzte", "Other", "zeta 9", "Zeta 10"), names(filterAndSort(src, false, "", "", emptyList(), "az")))
        // The "year" sort puts the newest first. The two 2020 items come in name order, and the
        // item without a year comes last.
        assertEquals(listOf("Other", "zeta 9", "Zeta 10", "Ärzte"), names(filterAndSort(src, false, "", "", emptyList(), "year")))
        // The "group" sort orders by group name (DE, Music, UK). Inside DE, order 0 comes before
        // order 2.
        assertEquals(listOf("Zeta 10", "Ärzte", "Other", "zeta 9"), names(filterAndSort(src, false, "", "", emptyList(), "group")))
        // "gb" is mapped to UK. "HD - News" yields no country and keeps the whole text as the
        // group.
        assertEquals(listOf("UK" to "Sport", "" to "HD - News"), listOf(Geo.split("gb / Sport"), Geo.split("HD - News")))
        assertEquals(listOf("Other", "United Kingdom"), listOf(Geo.name(Geo.key("Music")), Geo.name("UK")))
    }

    @Test fun listCacheAndRepo() = runBlocking {
        val app = fresh()
        val src = Source(id = "c1", server = "http://127.0.0.1:${freePort()}")
        // The positional fields follow the order checked below: sid, kind, id, name, group, logo,
        // url, num, order, rating, added, year, plot, epg. The categories are ["G"] and at is 5.
        val d = ListData(listOf(Item("c1", "vod", "1", "Film", "G", "l", "u", 2, 3, 7.5, 99, "2020", "Plot", "e")), listOf("G"), 5)
        ListCache.write(app, "c1", "vod", d)
        val r = ListCache.read(app, "c1", "vod")!!
        r.items[0].let { assertEquals(listOf("c1", "vod", "1", "Film", "G", "l", "u", "2", "3", "7.5", "99", "2020", "Plot", "e"),
            listOf(it.sid, it.kind, it.id, it.name, it.group, it.logo, it.url, "${it.num}", "${it.order}", "${it.rating}", "${it.added}", it.year, it.plot, it.epg)) }
        assertEquals("5 [G]", "${r.at} ${r.categories}")
        // stale: handed to onCached, then the network is asked; an unreachable one leaves the snapshot, on disk too
        var cached: ListData? = null
        // The server port comes from freePort(), so the refresh fails. Repo.list still returns the
        // snapshot and hands it to onCached, and at stays 5 because nothing is rewritten.
        assertEquals("Film", Repo.list(app, src, "vod") { cached = it }.items.single().name)
        assertEquals("Film", cached!!.items[0].name)
        assertEquals(5L, ListCache.read(app, "c1", "vod")!!.at)
        // With force set and no cache for live, the network failure comes through as IOException.
        try { Repo.list(app, src, "live", force = true); throw AssertionError() } catch (e: IOException) {}
        val f = File(app.filesDir, "lists/c1_vod.bin"); f.writeText("broken")
        // An unreadable file gives null and is deleted.
        assertNull(ListCache.read(app, "c1", "vod"))
        assertFalse(f.exists())
    }

    @Test fun storeProgressFavouritesAndSources() {
        fresh()
        // 5 699 of 6 000 is just under 95 % and is kept. 5 700 is exactly 95 %, and that clears
        // the progress.
        Store.setProgress("k", 5_699, 6_000)
        assertEquals(5_699L, Store.progressOf("k")!![0])
        Store.setProgress("k", 5_700, 6_000)
        assertNull(Store.progressOf("k"))
        val a = Source(name = "A").also { Store.saveSource(it) }
        val b = Source(name = "B").also { Store.saveSource(it) }
        // Saving makes the newest source active. Removing the active b moves activeId back to a
        // and drops b's favourites.
        assertEquals(b.id, Store.activeId)
        Store.toggleFav("${b.id}:live:1"); Store.toggleFav("${a.id}:live:1")
        Store.removeSource(b.id)
        assertEquals(a.id, Store.activeId)
        assertFalse(Store.isFav("${b.id}:live:1"))
        assertTrue(Store.isFav("${a.id}:live:1"))
        // A "|" inside the id survives the round trip through lastPlayed.
        Store.setLastPlayed(a.id, "vod", "x|y")
        assertEquals("vod" to "x|y", Store.lastPlayed(a.id))
    }
}
